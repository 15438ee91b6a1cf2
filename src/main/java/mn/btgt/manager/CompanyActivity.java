/*
 * Shows the companies stored in the local ManagerDB as a list and lets the user pick one. A tap
 * flags that company as selected in the list the adapter shares and redraws the list, so only the
 * chosen row is bold. setCompany then stores the chosen id under the "asp_id" preference and
 * closes the screen. The other activities read that same key to open ManagerDB. If nothing was
 * chosen, setCompany only closes the screen.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import mn.btgt.manager.database.Company;
import mn.btgt.manager.database.ManagerDB;

public class CompanyActivity extends Activity {

	private ManagerDB db;
	private List<Company> myData;
	private Context myContext;
	private SharedPreferences sharedPrefs;
	private CompanyAdpr adapter;
	private String sel_title;
	/**
	 * Stays 0 until a row is tapped, and setCompany reads 0 as no choice.
	 */
	private int sel_id;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);         
		setContentView(R.layout.activity_comlist); 		

		final ListView item_list = (ListView) findViewById(R.id.com_list);	
		myContext = getApplicationContext();

		sharedPrefs = getSharedPreferences("manager_preferences",MODE_PRIVATE);
		String asp =sharedPrefs.getString("asp_id", "0");

		db = new ManagerDB(this,asp);

		myData=db.getCompanies();

		adapter =new CompanyAdpr(CompanyActivity.this,myData);
		item_list.setClickable(true);

		item_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent,final View view,int position,long id)
			{
				// adapter.data is the same list object as myData, so a list position indexes both.
				Company selCom = adapter.data.get(position);
				sel_id = selCom.getId();
				sel_title =selCom.getTitle();

				if(selCom !=null){
					// Each company whose id matches the tapped one is flagged and every other flag
					// is cleared, so getView bolds only the tapped company.
					for(Company m: myData){
						if(selCom.getId()==m.getId()){
							m.setSel(true);
						} else {
							m.setSel(false);
						}
					}
				    adapter.notifyDataSetChanged();
				}
			} 
		});

		item_list.setAdapter(adapter);
	}

	public void setCompany(View view) {
		// Saves only when the list is not empty and a company with a positive id was tapped.
		if (myData.size()> 0 && sel_id >0){	
			
			SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences",MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("asp_id",sel_id+"");
		// commit writes the preference synchronously, so it is stored before the screen finishes.
		editor.commit(); 
			Toast.makeText(myContext,sel_title, Toast.LENGTH_SHORT).show();			
		} 
		finish();
	}


	public void exit(View view) {
		finish();
	}

	public class CompanyAdpr extends BaseAdapter
	{
		private Activity activity;

		private LayoutInflater inflater=null;
		private List<Company> data;

		public CompanyAdpr(Activity context, List<Company> items)
		{
			activity = context;
			data=items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			if(convertView==null)
				vi = inflater.inflate(R.layout.row_item_comment, null);
			TextView title=(TextView) vi.findViewById(R.id.row_item_comment);		
			title.setText(data.get(position).getTitle());
			// Both branches set the typeface because a recycled row keeps the style of the company
			// it showed before.
			if (data.get(position).getSel()){
				title.setTypeface(null, Typeface.BOLD);
			} else {
				title.setTypeface(null, Typeface.NORMAL);
			}

			return vi;
		}
	}    

}
