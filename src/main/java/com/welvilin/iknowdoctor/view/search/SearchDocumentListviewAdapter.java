/*
 * Draws one row per document search result, passing title, source, author and year each through
 * ICommonUtil.resetColorString together with the search keyword. SearchDocumentActivity builds it
 * with its result list and later swaps in a new list and keyword through setData, which asks the
 * list to redraw. Recycled rows keep their four text views in a ViewHolder stored as the row tag,
 * so lookups run only when a row is inflated.
 */
package com.welvilin.iknowdoctor.view.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.DocumentJsonBean;
import com.welvilin.iknowdoctor.util.ICommonUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class SearchDocumentListviewAdapter extends BaseAdapter {
    Logger logger = MyApplication.logger;
    private Context context;
    List<DocumentJsonBean.Document> documentList;
    String keyWord;
    int currpage;
    LayoutInflater li;


    public SearchDocumentListviewAdapter(Context c,List<DocumentJsonBean.Document> list,String keyWord) {
        this.context = c;
        this.documentList = list;
        this.keyWord = keyWord;
        li = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position must be below getCount, since it indexes the current list directly.
        DocumentJsonBean.Document doc = documentList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // A row is inflated only when none is recycled; its holder is stored in the tag so
            // reused rows skip the findViewById lookups.
            convertView = View.inflate(context, R.layout.gui_document_list_item, null);
            holder.doc_name = (TextView) convertView.findViewById(R.id.doc_name);
            holder.doc_from = (TextView) convertView.findViewById(R.id.doc_from);
            holder.doc_author = (TextView) convertView.findViewById(R.id.doc_author);
            holder.doc_year = (TextView) convertView.findViewById(R.id.doc_year);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.doc_name.setText(ICommonUtil.resetColorString(doc.title, keyWord));
        holder.doc_from.setText(ICommonUtil.resetColorString(doc.source, keyWord));
        holder.doc_author.setText(ICommonUtil.resetColorString(doc.author, keyWord));
        holder.doc_year.setText(ICommonUtil.resetColorString(doc.year, keyWord));
        return convertView;
    }


    /**
     * 将获取到的新属性赋值到Adapter中
     *
     * @param searchDocList
     * @param keyWord
     */
    public void setData(List<DocumentJsonBean.Document> searchDocList, String keyWord) {
        // The caller's list reference is kept, not copied, so later changes to that list appear
        // after the next notify.
        this.documentList = searchDocList;
        this.keyWord = keyWord;
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // A null list counts as zero rows instead of throwing.
        return (documentList != null && documentList.size() > 0) ? documentList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return documentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the data position; SearchDocumentActivity uses it to index its result list
        // on a row tap.
        return position;
    }


    static class ViewHolder {
        TextView doc_name;
        TextView doc_from;
        TextView doc_author;
        TextView doc_year;
    }
}
