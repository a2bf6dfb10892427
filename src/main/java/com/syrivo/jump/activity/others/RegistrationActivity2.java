/*
 * Second registration step: collects sex, birthday, province, city, height and weight, and
 * forwards them with the user id to RegistrationActivity3. onCreate inflates the layout and calls
 * loadSpinner, which reads the incoming "results" extra, wires every widget and finally selects
 * the default province. Spinner listeners and the date dialog callback write the chosen values
 * into fields, and the next button checks the two text fields before copying those fields into
 * Intent extras. The province listener rebuilds the city spinner on each change and takes its
 * starting city from defaultCityId, which setSaveValue sets and select resets.
 */
package com.syrivo.jump.activity.others;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.Lib;


public class RegistrationActivity2 extends BaseActivity {

	private LinearLayout backbutton;
	private ArrayAdapter<CharSequence> city_adapter;
	private ArrayAdapter<CharSequence> province_adapter;
	private ArrayAdapter<String> sex_adapter;
	private Spinner city_spinner;
	private Spinner province_spinner;
	private Spinner sex;
	/**
	 * Spinner positions, sent on as the number before the dash in the province and city extras.
	 */
	private Integer provinceId = 0;
	private Integer cityId = 0;
	/**
	 * Starting values, used until the matching spinner listener overwrites them.
	 */
	private String strProvince = "北京";
	private String strCity = "北京";
	private String strSex = "男";
	private String userId;
	private EditText weightEditText;
	private EditText heightEditText;
	private TextView bothTime;  
	private Button nextButton;
	private static final String[] sexes = {"男","女"};
	
	//生日选择
    private int mYear0;
    /**
     * Zero-based like DatePickerDialog's month, so 0 is January; onDateSet turns it back to
     * zero-based after formatting.
     */
    private int mMonth0;
    private int mDay0;

    /**
     * Birthday in yyyy-MM-dd form, shown in bothTime and sent as the birthDay extra; it must agree
     * with the starting mYear0, mMonth0 and mDay0 set in loadSpinner.
     */
    private String strBirthDay = "1990-01-01";
    
    /**
     * City position that select applies the next time the city spinner is rebuilt, after which it
     * goes back to 0.
     */
    private int defaultCityId = 0;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration2);
		this.loadSpinner();
	}

	private void loadSpinner(){
		
		Intent intent = getIntent(); 
		// User id handed over by the previous screen under the key "results"; it is forwarded
		// unchanged as "userId".
		userId = intent.getStringExtra("results");
		
        // Matches strBirthDay's 1990-01-01, with month 0 being January.
        mYear0 = 1990; 
        mMonth0 = 0; 
        mDay0 = 1; 
        
		bothTime = (TextView) findViewById(R.id.bothTime);
		bothTime.setText(strBirthDay);
		bothTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDateDialog(); 
			}
		    
		});
		
		backbutton=(LinearLayout)this.findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				cancelRegistration();
			}			
		});
		
		sex = (Spinner) findViewById(R.id.sex);
		sex.setPrompt("请选择性别");
		sex_adapter = new ArrayAdapter<String>(this, R.layout.common_spinner_item, sexes);
		sex_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 添加事件Spinner事件监听   
		sex.setAdapter(sex_adapter);
		sex.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				strSex = sexes[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		heightEditText = (EditText)findViewById(R.id.height);
		weightEditText = (EditText)findViewById(R.id.weight);
		
		nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Height and weight go through the same three checks: empty, not a number per
				// Lib.checkIsNumber, and zero. Each failure shows a toast and returns before the
				// Intent is built.
				String heightValue = heightEditText.getText().toString().trim();
				if("".equals(heightValue)){
					showLongToast("输入身高不能为空~");
					return;
				}else if(!Lib.checkIsNumber(heightValue)){
					showLongToast("输入身高必须为数字~");
					return;
				}else{
					// Only zero is rejected here; the parsed value is not kept, and the trimmed
					// string is what gets sent.
					int i = Integer.valueOf(heightValue);
					if(i == 0){
						showLongToast("输入身高必须大于0~");
						return;
					}
				}
				
				String weightValue = weightEditText.getText().toString().trim();
				if("".equals(weightValue)){
					showLongToast("输入体重不能为空~");
					return;
				}else if(!Lib.checkIsNumber(weightValue)){
					showLongToast("输入体重必须为数字~");
					return;
				}else{
					int i = Integer.valueOf(weightValue);
					if(i == 0){
						showLongToast("输入体重必须大于0~");
						return;
					}
				}
				Intent intent = new Intent(RegistrationActivity2.this, RegistrationActivity3.class);
				intent.putExtra("userId", userId);
				intent.putExtra("sex", strSex);
				intent.putExtra("birthDay", strBirthDay);
				// Sent as index-name pairs; for example, provinceId 0 with 北京 gives "0-北京".
				intent.putExtra("province", provinceId + "-" + strProvince);
				intent.putExtra("city", cityId + "-" + strCity);
				intent.putExtra("height", heightValue);
				intent.putExtra("weight", weightValue);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
			}
			
		});
		
		province_spinner = (Spinner) findViewById(R.id.province_spinner);
		province_spinner.setPrompt("请选择省份");
		//将可选内容与ArrayAdapter连接起来   
		province_adapter = ArrayAdapter.createFromResource(this, R.array.province_item, R.layout.right_spinner_item);
        //设置下拉列表的风格   
		province_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
        // 添加事件Spinner事件监听   
		province_spinner.setAdapter(province_adapter);
		province_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				provinceId = province_spinner.getSelectedItemPosition();
				strProvince = province_spinner.getSelectedItem().toString();
				// Each province change replaces the city adapter with the string array
				// DataCenter.city[provinceId], so that table needs an entry for every province
				// position.
				city_spinner = (Spinner) findViewById(R.id.city_spinner);
				city_spinner.setPrompt("请选择城市");
				select(city_spinner,city_adapter,DataCenter.city[provinceId]);  
		        // 添加Spinner事件监听 
				city_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						cityId = city_spinner.getSelectedItemPosition();
						strCity = city_spinner.getSelectedItem().toString();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		// Selects the first province and queues the first city, which starts the province listener
		// that fills the city spinner.
		setSaveValue(0,0); 
	}
	
	
	/**
	 * The adapter argument is overwritten by a new adapter built from the array resource arry.
	 * After defaultCityId is selected it is cleared, so later province changes start at the first
	 * city.
	 */
	private void select(Spinner spin, ArrayAdapter<CharSequence> adapter, int arry) {   
        adapter = ArrayAdapter.createFromResource(this, arry, R.layout.left_spinner_item);   
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
        spin.setAdapter(adapter);   
        spin.setSelection(defaultCityId);  
        defaultCityId = 0;
    }   
    
	/**
	 * Stores cityId instead of selecting it, because the city spinner only gets its adapter when
	 * the province listener calls select.
	 */
	private void setSaveValue(int provinceId,int cityId) {

		province_spinner.setSelection(provinceId);   
		defaultCityId = cityId;
    }
	
    private DatePickerDialog.OnDateSetListener mDateSetListener0 =  
        new DatePickerDialog.OnDateSetListener() {  

            // Pads month and day to two digits and shows the month one-based. For example, 1992
            // with monthOfYear 2 and dayOfMonth 5 gives mMonth0 3 and "1992-03-05", while
            // monthOfYear 9 gives "10" with no padding.
            public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {  
                mYear0 = year;  
                String mm = null,dd = null;
                if(monthOfYear <= 9){
                	mMonth0 = monthOfYear+1;
                	if(mMonth0 == 10){
                		mm = mMonth0+""; 
                	}else{
                		mm = "0"+mMonth0;
                	}
                }else{
                	mMonth0 = monthOfYear+1;
                	mm = String.valueOf(mMonth0);
                }
                if(dayOfMonth <= 9){
                	mDay0 = dayOfMonth;
                	dd = "0"+mDay0;
                }else{
                	mDay0 = dayOfMonth;
                	dd = String.valueOf(mDay0);
                }
                mDay0 = dayOfMonth;  
                strBirthDay = year+"-"+mm+"-"+dd;
                bothTime.setText(strBirthDay);
                // Back to zero-based, so the next onDateDialog opens on the chosen month.
                mMonth0 -= 1;
            }  
    }; 
    
    protected Dialog onDateDialog() {
        // Opens the picker on the last chosen date, and the result arrives through
        // mDateSetListener0; the method returns null.
        new DatePickerDialog(this,mDateSetListener0,mYear0, mMonth0, mDay0).show();  
        return null; 
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		// A held back key repeats with a count above 0, so only the first press opens the
		// confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			cancelRegistration();
		}
		// Returns false for every key, and the superclass is not called.
		return false;
	} 
    
    
    /**
     * Asks before leaving: the positive button dismisses and calls finishActivity from
     * BaseActivity, while the negative one only dismisses.
     */
    protected void cancelRegistration() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要取消详细设置么？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishActivity();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();
	}
	
}
