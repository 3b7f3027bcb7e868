/*
 * Lets the user drill down through up to three levels of one database table, such as province,
 * then city, then hospital or school name, and returns the picked item to the caller.
 * onTitleLayoutChange must run before any query, because it reads the intent extras that set the
 * table name, level count and column names. onBuild then shows the first level and installs the
 * click listener. Each click stores the pick in link for the current level, then either finishes
 * with a result or queries the next level filtered by the earlier picks. Back and the left title
 * button step one level down, and stepping below the first level ends the screen.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.HospitalAndDepartmentAndJobAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.entity.TempBean;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.gui_selector_province)
public class SelectorInfoActivity extends BaseActivity implements OnTitleButtonClickCallBack{

	/**
	 * Created from the first non-empty result and reused for every later level through reSetData.
	 */
	private HospitalAndDepartmentAndJobAdapter adapter;
	@ViewInject(R.id.provinces_listview)
	private ListView mProvincesListview;
	/**
	 * Replaced by the "TABLE" extra; search() chooses its GROUP BY and ORDER BY clauses by this
	 * name.
	 */
	private String tName = "hospital_info";
	private static String ID= "id";
	private static String PROVINCE= "province";
	private static String CITY= "city";
	private static String HOSPITAL_NAME = "hospital_name";
	private static String SCHOOL_NAME = "school_name";
	private static String FINAL_VALUE = "";
	private String COLUMN_FIRST = "";
	private String COLUMN_SECOND = "";
	
	private static String CATEGORY_ONE = "category_one";
	private static String CATEGORY_TWO = "category_two";
	
	private static String TITLE_NAME = "title_name";
	
	//科目
	private static String SUBJECT_ONE= "subject_one";
	private static String SUBJECT_TWO= "subject_two";

	/**
	 * One of the *_TABLE_INDEX values; initColumn uses it to choose the column names for each
	 * level.
	 */
	private int mTableFlag = 0;
	/**
	 * Picks made so far, indexed by level; entries 0 and 1 become the WHERE values of the second
	 * and third level queries.
	 */
	private List<TempBean> link = new ArrayList<TempBean>();
	private static final int SEARCH_ONE = 0;
	private static final int SEARCH_TWO = 1;
	private static final int SEARCH_THREE = 2;
	/**
	 * Zero-based level now on screen, while mHierarchy is the total number of levels; search() can
	 * lower mHierarchy when it hits an empty value.
	 */
	private int mCurrentHierarchy = 0;
	private int mHierarchy = 3;

	public static final int HOSPITAL_TABLE_INDEX = 0;		//医院
	public static final int DEPART_TABLE_INDEX = 1;			//科室
	public static final int JOB_TABLE_INDEX = 2;			//职位
	public static final int SCHOOL_TABLE_INDEX = 3;			//院校
	public static final int MAJOR_TABLE_INDEX = 4;			//科目
	
	/**
	 * Never read here; only handed back in the result and passed on to the hospital search screen.
	 */
	private int resid = 0;

	public static final int ONE_HIERARCHY = 1;
	public static final int TWO_HIERARCHY = 2;
	public static final int THREE_HIERARCHY = 3;
	
	private String mTitle = "";
	
	@Override
	public void onTitleLayoutChange(){
		getBundleData();
		changeTitleLayout();
		initColumn();
	}
	
	@Override
	protected void onBuild(Bundle savedInstanceState) {
		searchDataBySql(mCurrentHierarchy);//初始化数据，得到第一级信息
		setListener();
	}
	
	private void getBundleData(){
		tName = getIntent().getStringExtra("TABLE");
		mTitle = getIntent().getStringExtra("TITLE");
		mTableFlag = getIntent().getIntExtra("COLUMNFLAG",0);
		mHierarchy = getIntent().getIntExtra("HIERARCHY",THREE_HIERARCHY) ;
		resid =getIntent().getIntExtra("RESID",0); 
	}
	
	private void changeTitleLayout() {
		// The right title button opens the hospital search, so it is shown only for the hospital
		// table.
		findViewById(R.id.ib_home_title_right).setVisibility(mTableFlag==HOSPITAL_TABLE_INDEX?View.VISIBLE:View.GONE);
		Bundle bundle = new Bundle();
		bundle.putInt("key", Contants.TitleLayoutStyle.SELECTOR_INFO_TITLE_LAYOUT_INDEX);
		bundle.putString("value", mTitle);
		TitleManager.getInstance().init(this);
		TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
		ObserverManager.getInstance().updateUI(bundle);
	}
	
	/**
	 * The job table uses only the first column, and FINAL_VALUE is set only for the hospital and
	 * school tables, the two that reach a third level.
	 */
	private void initColumn(){
		if (mTableFlag == HOSPITAL_TABLE_INDEX) {
			COLUMN_FIRST = PROVINCE;
			COLUMN_SECOND = CITY;
			FINAL_VALUE = HOSPITAL_NAME;
		} else if (mTableFlag == DEPART_TABLE_INDEX) {
			COLUMN_FIRST = CATEGORY_ONE;
			COLUMN_SECOND = CATEGORY_TWO;
		}else if (mTableFlag == JOB_TABLE_INDEX) {
			COLUMN_FIRST = TITLE_NAME;
		} else if (mTableFlag == MAJOR_TABLE_INDEX) {
			COLUMN_FIRST = SUBJECT_ONE;
			COLUMN_SECOND = SUBJECT_TWO;
		} else if (mTableFlag == SCHOOL_TABLE_INDEX) {
			COLUMN_FIRST = PROVINCE;
			COLUMN_SECOND = CITY;
			FINAL_VALUE = SCHOOL_NAME;
		}
	}
	
	private void setListener() {
		mProvincesListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TempBean bean = (TempBean) adapter.getItem(position);
				// Stores the pick at the slot for the level being shown, so the next query can
				// filter on it.
				link.add(mCurrentHierarchy,bean);
				// A one-level table finishes on the first click, and a two-level table finishes on
				// the click at level 1. For three levels, the click at level 2 moves the counter
				// to 3, and searchDataBySql falls into its default case and finishes.
				if (mHierarchy == ONE_HIERARCHY){
					onSelectedBack();
				} else if(mCurrentHierarchy == ONE_HIERARCHY && mHierarchy ==TWO_HIERARCHY){
					onSelectedBack();
				} else {
					searchDataBySql(++mCurrentHierarchy);
				}
			}
		});
	}

	private void searchDataBySql(int searchHierarchy) {
		switch (searchHierarchy) {
		case SEARCH_ONE://显示第一级信息（如省份）
			// The one-argument getSql pads the WHERE clause with 1 = 1, so nothing is filtered:
			// "SELECT DISTINCT id , province FROM hospital_info WHERE 1 = 1 AND 1 = 1 ", to which
			// search adds " GROUP BY province ORDER BY idx_num".
			setData(search(getSql(COLUMN_FIRST), COLUMN_FIRST,COLUMN_FIRST));
			break;

		case SEARCH_TWO://显示第二级信息（如城市）
			setData(search(getSql(COLUMN_SECOND, COLUMN_FIRST,quote(link.get(0).getValue())), COLUMN_SECOND, COLUMN_SECOND));
			break;

		case SEARCH_THREE://显示FINAL_VALUE字段（医院或院校名称）
			// The six-argument overload takes the id column first, then selects FINAL_VALUE
			// filtered by both earlier picks.
			setData(search(getSql(ID, FINAL_VALUE, COLUMN_FIRST, quote(link.get(0).getValue()), COLUMN_SECOND, quote(link.get(1).getValue())), FINAL_VALUE, FINAL_VALUE));
			break;
			
		// Reached at 3 after the last pick of a three-level table, or at -1 after backing out of
		// the first level.
		default:
			onSelectedBack();
		break;
		}
	}

	/**
	 * 生成SQL字符串字面量，转义其中的单引号
	 */
	private static String quote(String value) {
		// O'Brien becomes 'O''Brien'; a null value becomes the literal 'null' through
		// String.valueOf.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private void onSelectedBack() {
		// The result is the pick at the last level, index mHierarchy - 1. If fewer levels were
		// picked (none when the first level ends the pick), the result is null.
		boolean b = mHierarchy > 0 && link.size()>(mHierarchy -1) && mCurrentHierarchy >=0;
		TempBean bean = b?link.get(mHierarchy -1):null;
		
		// The pick has already been copied to bean, so the list can be emptied before the screen
		// finishes.
		link.clear();
		link = null;
		
		Intent data = new Intent();
		data.putExtra("data", bean);
		data.putExtra("resid", resid);
		setResult(RESULT_CANCELED, data);
		finish();
	}
	
	private void setData(List<TempBean> searchData) {
		// A null or empty result leaves the previous level's items in the list.
		if(searchData != null && searchData.size()>0){
			if(adapter == null){
				adapter = new HospitalAndDepartmentAndJobAdapter(this, searchData);
				mProvincesListview.setAdapter(adapter);
			} else {
				// The "其他" entry and the arrow flag are added only on this path, so the first
				// result set shown never gets them.
				addOther(searchData);
				adapter.reSetData(searchData);
			}
		}
	}

	private void addOther(List<TempBean> searchData) {
		// On the last level, for example level 2 of 3, a "其他" entry with id "-9999" is appended
		// and arrows are hidden. Earlier levels show arrows, since a click leads deeper.
		if (mCurrentHierarchy + 1 == mHierarchy) {
			TempBean other = new TempBean();
			other.setId(String.valueOf(-9999));
			other.setValue("其他");
			searchData.add(other);
			adapter.setIsArrow(false);
		} else {
			adapter.setIsArrow(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// From level 0 this gives -1, which finishes through the default case of searchDataBySql.
		searchDataBySql(--mCurrentHierarchy);
	}

	/**
	 * @param column
	 *            查询字段
	 */
	private String getSql(String column) {
		// Both padded conditions read 1 = 1, which is always true.
		return getSql(column,"1","1");
	}

	/**
	 * @param column 查询字段
	 * @param params0 查询列
	 * @param params1 查询值
	 */
	private String getSql(String column,String params0,String params1) {
		return getSql(column,params0,params1,"1","1");
	}

	/**
	 * @param column 查询字段
	 * @param params0 查询条件列
	 * @param params1 查询条件值
	 * @param params2 查询条件列
	 * @param params3 查询条件值
	 */
	private String getSql(String column,String params0,String params1,String params2,String params3) {
		// Values are inlined as they are, so callers pass them already wrapped by quote().
		String sql = "SELECT DISTINCT "+ID+" , " + column + " FROM " + tName + " WHERE "+ params0 +" = "+params1+ " AND "+params2+" = " + params3 + " ";
		return sql;
	}

	/**
	 * @param column 查询字段
	 * @param params0 查询条件列
	 * @param params1 查询条件值
	 * @param params2 查询条件列
	 * @param params3 查询条件值
	 */
	private String getSql(String id,String column,String params0,String params1,String params2,String params3) {
		String sql = "SELECT DISTINCT "+id + " , " + column + " FROM " + tName + " WHERE "+ params0 +" = "+params1+ " AND "+params2+" = " + params3 + " ";
		return sql;
	}

	private List<TempBean> search(String sql, String column, String group) {
		
		// Other table names get no GROUP BY or ORDER BY.
		if(tName.equals("hospital_info")){
			sql += " GROUP BY " + column + " ORDER BY idx_num";
		}else if(tName.equals("school_info")){
			String orderColumn = column;
			if(column.equals("school_name"))
				orderColumn = "school";
			sql += " GROUP BY " + column + " ORDER BY cap_"+ orderColumn; 
		} else if(tName.equals("depart_info") || tName.equals("subject_info")){
			sql += " GROUP BY " + column ; 
		}
		
		DbUtils dbUtils = MyApplication.dbUtils;
		List<TempBean> data = new ArrayList<TempBean>();
		try {
			Cursor c = dbUtils.execQuery(sql);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					String value =c.getString(c.getColumnIndex(column));
					if (!TextUtils.isEmpty(value)) {
						TempBean bean = new TempBean();
						bean.setId(c.getString(c.getColumnIndex(ID)));
						bean.setValue(c.getString(c.getColumnIndex(column)));
						data.add(bean);
					} else {
						// A row with an empty value ends the drill-down at the current level. For
						// example, an empty city at level 1 of 3 sets mHierarchy to 1, and
						// onSelectedBack returns link.get(0), the province.
						mHierarchy = mCurrentHierarchy;
						onSelectedBack();
						break;
					}
				}
			}
			c.close();
		} catch (DbException e) {
			e.printStackTrace();
			// A null result is ignored by setData, so the screen keeps its current list.
			data = null;
		}
		return data;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the search screen's result, whatever its code, straight on to this screen's
		// caller.
		setResult(RESULT_CANCELED, data);
		finish();
	}
	
	@Override
	public void onLeftButtonClick(View view) {
		onBackPressed();
	}

	@Override
	public void onRightButtonClick(View view) {
		Intent intent = new Intent(SelectorInfoActivity.this, SearchHospitalActivity.class);
		intent.putExtra("RESID", resid);
		// The hospital search screen returns through onActivityResult, which ends this screen too.
		startActivityForResult(intent,100);
	}

}
