/*
 * Backs an expandable list for a combined search in which each group is a section title and
 * level2Data holds that section's result list at the same index. Child rows are drawn as a news
 * row or a medicine row according to the item's runtime type. The last child of a section shows a
 * "more" button while that section's last-page flag is 0. Tapping the button reaches onClick,
 * which calls loadMoreNewsData or loadMoreMedData; these post the keyword and the next page number
 * from getParams, append the returned items to the section's list, advance that section's page
 * counter, store the server's flag and redraw. setData swaps in new results and resets both
 * counters to 1.
 */
package com.welvilin.iknowdoctor.view.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.SearchAllListBean;
import com.welvilin.iknowdoctor.entity.SearchMedListBean;
import com.welvilin.iknowdoctor.entity.SearchNewsListBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;
import java.util.Map;

public class SearchExpandableAdapter extends BaseExpandableListAdapter implements View.OnClickListener{
    /**
     * Number of the last news page already loaded; getParams asks for the page after it.
     */
    private int currNewsPage = 1;
    /**
     * 0 keeps the news "more" button visible on the last news row, and any other value hides it;
     * it comes from the constructor map, setData or the flag of each news load-more response.
     */
    private int isLastNewsPage = 0;
    private int currMedPage = 1;
    private int isLastMedPage = 0;
    private Context context;
    private List<String> level1Data;
    /**
     * Entry i is the raw List of children for group i, so its order must match level1Data.
     */
    private List<Object> level2Data;
    private String keyWord;

    public SearchExpandableAdapter(Context context, List<String> level1Data, List<Object> level2Data, String keyWord,Map<String, Integer> lastPageMap) {
        this.context = context;
        this.level1Data = level1Data;
        this.level2Data = level2Data;
        // A map may hold both flags, the news and the medicine one.
        if(lastPageMap.containsKey("isLastNewsPage")){
        	isLastNewsPage = lastPageMap.get("isLastNewsPage");
        }
        if(lastPageMap.containsKey("isLastMedPage")){
        	isLastMedPage = lastPageMap.get("isLastMedPage");
        }
        this.keyWord = keyWord; //搜索关键字
    }

    /**
     * 给分组数据重新赋值
     * @param level1
     * @param level2
     */
    public void setData(List<String> level1, List<Object> level2,String keyWord,Map<String, Integer> lastPageMap){
        this.level1Data = level1;
        this.level2Data = level2;
        currNewsPage = currMedPage = 1; // a new search starts again from its first page
        // As in the constructor, a flag absent from the map keeps its previous value here.
        if(lastPageMap.containsKey("isLastNewsPage")){
        	isLastNewsPage = lastPageMap.get("isLastNewsPage");
        } if(lastPageMap.containsKey("isLastMedPage")){
        	isLastMedPage = lastPageMap.get("isLastMedPage");
        }
        this.keyWord = keyWord; //搜索关键字
        this.notifyDataSetChanged();
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	ViewHolderGroup holder;
    	if(convertView == null){
    		holder = new ViewHolderGroup();
    		convertView = View.inflate(context, R.layout.inc_search_title_list_item, null);
    		holder.search_title = (TextView) convertView.findViewById(R.id.search_title);
    		convertView.setTag(holder);
    	}else{
    		holder = (ViewHolderGroup)convertView.getTag();
    	}
    	String title = getGroup(groupPosition);
    	holder.search_title.setText(title);
    	Drawable drawable;
    	// Only the title "资讯" gets the news icon; every other title gets the drug icon.
    	if("资讯".equals(title)){
    		drawable = context.getResources().getDrawable(R.drawable.icon_news);
    	}else{
    		drawable = context.getResources().getDrawable(R.drawable.icon_durg);
    	}
    	holder.search_title.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    	// The icon gap is 8 dp converted to pixels for this screen.
    	holder.search_title.setCompoundDrawablePadding(ICommonUtil.dip2px(context, 8));
        return convertView;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	if(getChild(groupPosition, childPosition) instanceof SearchAllListBean.News){
    		SearchAllListBean.News news = (SearchAllListBean.News)getChild(groupPosition, childPosition);
    		ViewHolderNews newsHolder;
    		// News and medicine rows keep their holders under separate tag keys, so a recycled
    		// medicine row has no news holder and a fresh news row is inflated instead.
    		if(convertView == null || convertView.getTag(R.id.search_news_item_tag) == null){
    			newsHolder = new ViewHolderNews();
    			convertView = View.inflate(context, R.layout.inc_search_news_list_item, null);
    			newsHolder.search_news_tag = (TextView) convertView.findViewById(R.id.search_news_tag);
    			newsHolder.search_news_title = (TextView) convertView.findViewById(R.id.search_news_title);
    			newsHolder.search_news_more = (TextView) convertView.findViewById(R.id.search_news_more);
    			convertView.setTag(R.id.search_news_item_tag, newsHolder);
    		}else{
    			newsHolder = (ViewHolderNews) convertView.getTag(R.id.search_news_item_tag);
    		}
    		
    		if(isLastChild && 0 == isLastNewsPage){
    			newsHolder.search_news_more.setVisibility(View.VISIBLE);
    		}else{
    			newsHolder.search_news_more.setVisibility(View.GONE);
    		}
    		// The group position in the button's tag tells onClick which section's list to extend.
    		newsHolder.search_news_more.setTag(groupPosition);
    		newsHolder.search_news_more.setOnClickListener(this);
    		newsHolder.search_news_title.setText(ICommonUtil.resetColorString(news.name, keyWord));
    		newsHolder.search_news_tag.setText(news.category);
    		// The tag background is taken from Contants.TAG_IMG at idx, and only when the category
    		// text is non-empty and idx is above 0.
    		if(!StringUtil.isEmpty(news.category) && news.idx > 0){
    			newsHolder.search_news_tag.setBackgroundResource(Contants.TAG_IMG[news.idx]);
    		}
    		
    	}else if(getChild(groupPosition, childPosition) instanceof SearchAllListBean.Med){
    		SearchAllListBean.Med med = (SearchAllListBean.Med)getChild(groupPosition, childPosition);
    		ViewHolderMed medHolder;
    		// Mirrors the news case: a recycled news row lacks this key, so a medicine row is
    		// inflated in its place.
    		if(convertView == null || convertView.getTag(R.id.search_med_item_tag) == null){
    			medHolder = new ViewHolderMed();
    			convertView = View.inflate(context, R.layout.inc_search_durg_list_item, null);
    			medHolder.search_drug_name = (TextView) convertView.findViewById(R.id.search_drug_name);
    			medHolder.search_drug_company = (TextView) convertView.findViewById(R.id.search_drug_company);
    			medHolder.search_drug_more = (TextView) convertView.findViewById(R.id.search_drug_more);
    			convertView.setTag(R.id.search_med_item_tag, medHolder);
    		}else{
    			medHolder = (ViewHolderMed) convertView.getTag(R.id.search_med_item_tag);
    		}
    		if(isLastChild && 0 == isLastMedPage){
    			medHolder.search_drug_more.setVisibility(View.VISIBLE);
    		}else{
    			medHolder.search_drug_more.setVisibility(View.GONE);
    		}
    		medHolder.search_drug_more.setTag(groupPosition);
    		medHolder.search_drug_more.setOnClickListener(this);
    		medHolder.search_drug_name.setText(ICommonUtil.resetColorString(med.name, keyWord));
    		medHolder.search_drug_company.setText(med.company);
    	}
        return convertView;
    }



    static class ViewHolderGroup{
    	TextView search_title;
    }
    
    static class ViewHolderNews{
    	TextView search_news_tag;
    	TextView search_news_title;
    	TextView search_news_more;
    }
    
    static class ViewHolderMed{
    	TextView search_drug_name;
    	TextView search_drug_company;
    	TextView search_drug_more;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Raw cast of the group's list; childPosition must be below that list's size.
        return  ((List)level2Data.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative group position reports no children.
        return groupPosition < 0? 0: ((List)level2Data.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
    	return level1Data.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return level1Data.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


	@Override
	public void onClick(View v) {
		// The tag holds the group position set in getChildView, and the view id selects which
		// section to load.
		int currPos = (Integer)v.getTag();
		switch (v.getId()) {
			case R.id.search_drug_more: //药品更多
				loadMoreMedData(currPos);
				break;
			case R.id.search_news_more: //资讯更多
				 loadMoreNewsData(currPos);
				break;
			default:
				break;
		}
	}

	
	
	/**加载资讯更多数据
	 * @param pos
	 */
	private void loadMoreNewsData(final int pos){
    	// getParams(0) asks for currNewsPage + 1, so with currNewsPage 1 page 2 is requested, and
    	// currNewsPage becomes 2 if items come back.
    	HttpUtil.sendPost(context, "http://search.example/Info/Search/getMoreNews", getParams(0), new HttpUtil.onComplete() {
    		@Override
    		public void onResult(boolean isSuccess, Object result) {
    			if(isSuccess){
    				int code = ICommonUtil.getJsonCode(context, result.toString());
    				switch (code) {
    					case 1:
    						Gson gson = new Gson();
    						SearchNewsListBean newsListBean = gson.fromJson(result.toString(), SearchNewsListBean.class);
    						// An empty page leaves the counter unchanged, but the flag below is
    						// still stored, so the button can disappear.
    						if(newsListBean.data.info.size() > 0){
    							// Items are appended in place to the same list that getChild
    							// reads, so notifyDataSetChanged shows them under the same group.
    							List<SearchAllListBean.News> list = (List<SearchAllListBean.News>) level2Data.get(pos);
    							list.addAll(newsListBean.data.info);
    							currNewsPage += 1; //当前列表最后一页的页数
    						}
    						isLastNewsPage = newsListBean.data.flag;
    						notifyDataSetChanged();
    						break;
    				}
    			}
    		}
    	});
    }
    
    /**加载药品更多数据
     * @param pos
     */
    private void loadMoreMedData(final int pos){
    	// Same flow as the news load: getParams(1) requests currMedPage + 1, and only a code-1
    	// response changes the list, the counter or the flag.
    	HttpUtil.sendPost(context, "http://search.example/Info/Search/getMoreMed", getParams(1), new HttpUtil.onComplete() {
    		@Override
    		public void onResult(boolean isSuccess, Object result) {
    			if(isSuccess){
    				int code = ICommonUtil.getJsonCode(context, result.toString());
    				switch (code) {
    					case 1:
    						Gson gson = new Gson();
    						SearchMedListBean medListBean = gson.fromJson(result.toString(), SearchMedListBean.class);
    						if(medListBean.data.info.size() > 0){
    							List<SearchAllListBean.Med> list = (List<SearchAllListBean.Med>) level2Data.get(pos);
    							list.addAll(medListBean.data.info);
    							currMedPage += 1; //当前列表最后一页的页数
    						}
    						isLastMedPage = medListBean.data.flag;
    						notifyDataSetChanged();
    						break;
    					default:
    						break;
    				}
    			}
    		}
    	});
    }
    
    /**
     * 构造加载更多的请求参数
     * @param tag 0:资讯 1:药品
     * @return
     */
    private RequestParams getParams(int tag){
    	// The body always carries the keyword; the page number is added only for tag 0 or 1.
    	RequestParams params = new RequestParams();
    	params.addBodyParameter("keyword", keyWord);
    	if(0 == tag){
    		params.addBodyParameter("page", (currNewsPage + 1) + "");
    	}else if(1 == tag){
    		params.addBodyParameter("page", (currMedPage + 1) + "");
    	}
    	return params;
    }

}
