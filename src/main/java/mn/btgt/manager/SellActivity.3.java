package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

public class SellActivity extends Activity implements
		AdapterView.OnItemSelectedListener {

    Context myContext;

	
    SharedPreferences sharedPrefs;
	
    private PopupWindow mpopup;
    View popUpView;
    ManagerDB db;
    private MyActivity myAct;
    private imageLoad2 imgLoad;
	private boolean openCamera;
	int price_cat;
	private String current_cardTag;
	private String current_AspId;
	private NfcAdapter nfcAdapter;
	private PendingIntent mPendingIntent;
	private BroadcastReceiver mReceiver;

    private AlertDialog alertDialog;
    private int lock_price;
    private int lock_discount;
    private boolean disable_owersale;
    private boolean show_dis;
    private boolean show_dis2;
    private int selectedProductId;

    private Tag tag;
    private IntentFilter[] mFilters;

    private IntentFilter mNdef;
    private final String[][] mTechLists;

	ExpandableListView ex_list;
	List<String> header;
	HashMap<String, List<ProductAmount>> child;
	ExpandableListAdapter exAdapter;
	private HashMap<String, Boolean> updated_flds;


	@Override
	protected void onResume() {
		super.onResume();

        if(myAct.get_action().equals("mysal")) {
            if(myAct.get_shop_id() == 0) {
                int set = sharedPrefs.getInt("open_nfc_card", 1);
                if(set == 1) openCard();
            }
            int set = sharedPrefs.getInt("open_nfc_card", 1);
            if(set == 1 && nfcAdapter != null) {
                nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
            }
        }
		if(openCamera) populateListSpinnerDatabase();
		openCamera = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mReceiver != null) myContext.unregisterReceiver(mReceiver);
	}

    private void wrapPendingIntent() {
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        try {
            mNdef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            mNdef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Toast
                    .makeText(myContext, String.format("MalformedMimeTypeException: %s", e.getLocalizedMessage()),
                            Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        mFilters = new IntentFilter[]{
                mNdef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
        };
    }


    @Override
    protected void onNewIntent(Intent intent) {

        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) return;

        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;

        Log.i("RFID reader", "SELL onNewIntent: " + tag);

        new TagInfo().execute();
    }


	private void click_butsaalt() {
			
		ex_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				final ProductAmount clickedRow = child.get(header.get(groupPosition)).get(childPosition);

                final String prod_name = clickedRow.get_name();
                selectedProductId = clickedRow.get_product_id();
                double amountValue =  clickedRow.get_amount();

                toast("Шалтгаан оруулах " + prod_name+" "+amountValue+" ширхэг");

                Intent xx = new Intent(myContext, ButsaaltActivity.class);
                xx.putExtra("shop_id", String.valueOf(myAct.get_shop_id()));
                xx.putExtra("product_name", prod_name);
                xx.putExtra("product_id", clickedRow.get_id());
                xx.putExtra("product_qty", String.valueOf(amountValue));
                xx.putExtra("my_action", "butsaalt");
                startActivity(xx);

				return false;
			}
		});
	}


	private void click_row() {
		ex_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				final ProductAmount clickedRow = child.get(header.get(groupPosition)).get(childPosition);
				if (clickedRow.get_info().equals("max6")) {
					// rows marked "max6" open no popup
				}
				else {
					final String prod_name = clickedRow.get_name();
                    selectedProductId = clickedRow.get_product_id();
					popUpView = getLayoutInflater().inflate(R.layout.product_popup, null);
					
					mpopup = new PopupWindow(popUpView,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT, true);
					mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
					mpopup.showAtLocation(findViewById(R.id.places_title_bar), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);		

					TextView popup_title = (TextView) popUpView.findViewById(R.id.popup_title);
					popup_title.setText(prod_name);
					
					final EditText txtAmount = (EditText) popUpView.findViewById(R.id.txt_item_count);
					final EditText txtAmountBox = (EditText) popUpView.findViewById(R.id.txt_box_count);
					final EditText txtBonus = (EditText) popUpView.findViewById(R.id.txt_item_bonus);
					final EditText txtPrice = (EditText) popUpView.findViewById(R.id.txt_item_price);
					final EditText txtDiscount = (EditText) popUpView.findViewById(R.id.txt_item_discount);
					final EditText txtDiscount2= (EditText) popUpView.findViewById(R.id.txt_item_discount2);
					final TextView txtBalance  = (TextView) popUpView.findViewById(R.id.popup_balance_amount);
					final TextView txtBalanceQty  = (TextView) popUpView.findViewById(R.id.popup_balance_unsent_qty);
					final TextView txtBalanceTotal  = (TextView) popUpView.findViewById(R.id.popup_balance_unsent_total);
					final TextView txtProductInBox  = (TextView) popUpView.findViewById(R.id.popup_product_in_box);
					final TextView txtInfo = (TextView) popUpView.findViewById(R.id.popup_info);

					
					if(!show_dis) popUpView.findViewById(R.id.layer_item_discount).setVisibility(View.GONE);
					else  popUpView.findViewById(R.id.layer_item_discount).setVisibility(View.VISIBLE);
					
					if(!show_dis2) popUpView.findViewById(R.id.layer_item_discount2).setVisibility(View.GONE);
					else  popUpView.findViewById(R.id.layer_item_discount2).setVisibility(View.VISIBLE);


					txtPrice.setText(StaticLib.formatNumber(clickedRow.get_price()));
						
					txtInfo.setText(clickedRow.get_info());
						
					txtBalance.setText(""+clickedRow.get_balance());
					txtProductInBox.setText(""+clickedRow.get_in_box());
						
					if(price_cat > 0) {
						 txtPrice.setEnabled(false);
					}
					else txtPrice.setEnabled(true);
						
					if(lock_price == 1) txtPrice.setEnabled(false);
					if(lock_discount == 1) txtDiscount.setEnabled(false);
						
						
					HashMap<String,Double> todayMap = db.getProductsTodayQTY(clickedRow.get_product_id(),"sell",clickedRow.get_shop_id());
					clickedRow.set_balance_today(todayMap.get("amount"));

					txtBalanceQty.setText(""+StaticLib.formatNumber(todayMap.get("amount")));
					txtBalanceTotal.setText(""+StaticLib.formatNumber(todayMap.get("total")));


					double strVal = 0;
					int boxVal = 0;
						
					if(clickedRow.get_in_box() > 1) {
						strVal = clickedRow.get_amount()%clickedRow.get_in_box();
						boxVal = (int) Math.floor(clickedRow.get_amount()/clickedRow.get_in_box());
					}
					else strVal = clickedRow.get_amount();
						
						
					if(clickedRow.get_bonus() > 0) {
						txtBonus.setText(StaticLib.formatNumberInput(clickedRow.get_bonus()));
					}
					if(clickedRow.get_amount() != 0) {
						txtAmount.setText(StaticLib.formatNumberInput(strVal));
					}
					
					if(clickedRow.get_discount() != 0) {
						txtDiscount.setText(""+clickedRow.get_discount());
						if(clickedRow.get_discount() > 0.001) {
							double discAmount = clickedRow.get_amount()*clickedRow.get_price()/100*clickedRow.get_discount();
							if(discAmount > 0) txtDiscount2.setText(StaticLib.numberAmount(discAmount));
						}
					}
					else {
						txtDiscount.setText("0");
					}
					
					txtAmountBox.setText(""+boxVal);
					txtAmount.selectAll();
					txtAmount.requestFocus();
					
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(txtAmount, InputMethodManager.SHOW_FORCED);
					
					ImageButton btnOk = (ImageButton) popUpView.findViewById(R.id.btnOk);
					final EditText txtDiscount1 = txtDiscount;
					final EditText txtBonus1 = txtBonus;
					 final EditText discount2Box = txtDiscount2;
				    btnOk.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int getBoxs = 0;
							double getAmounts = 0;
							double getBonus = 0;
							double getPrice = 0;
							double getDiscount = 0;
							
							if(txtAmountBox.getText().length() > 0) getBoxs = Integer.valueOf(txtAmountBox.getText().toString().replaceAll("[^0-9\\.]",""));
							if(txtAmount.getText().length() > 0) getAmounts = Double.valueOf(txtAmount.getText().toString().replaceAll("[^0-9\\.]",""));
							if(txtPrice.getText().length() > 0) getPrice = Double.valueOf(txtPrice.getText().toString().replaceAll("[^0-9\\.]",""));
							if(txtDiscount1.getText().length() > 0) getDiscount = Double.valueOf(txtDiscount1.getText().toString().replaceAll("[^0-9\\.]",""));
							
							if(show_dis2) {
								String dd = discount2Box.getText().toString();
								getDiscount = 0;
		    					double discount2 = 0;
		    					try {
		    					  discount2 = Double.valueOf(dd.replaceAll("[^0-9\\.]",""));
		    					} catch(Exception e){}
		    					 
		    					 if(discount2 > 0) {
		    					   double amt1 = getAmounts*getPrice;
		    					   getDiscount = (100*discount2)/amt1;
		    					 }
							}
							
							if(txtBonus1.getText().length() > 0) getBonus = Double.valueOf(txtBonus1.getText().toString().replaceAll("[^0-9\\.]",""));
								
								
							if(getBoxs > 0 || getAmounts > 0 || getPrice >= 0 || getBonus > 0) {
									
								Double amt = (Double.valueOf(getBoxs*clickedRow.get_in_box())+getAmounts) + 0.000;
									
								if(disable_owersale) {
									Double bal = clickedRow.get_balance();
									Double tmp = clickedRow.get_balance_today();
									tmp += amt;
										
									if(bal < tmp) {
										toast(R.string.product_balance_error);
										return;
									}
								}
									
								clickedRow.set_amount(amt);
								if(lock_price == 0) clickedRow.set_price(getPrice);
									
								if(lock_discount == 0) clickedRow.set_discount(getDiscount);
									
								clickedRow.set_bonus(getBonus);
								db.addOrUpdateProductAmount(updated_flds,clickedRow);
									
								exAdapter.set_child(groupPosition, childPosition, clickedRow);
								updateSaveButton();
								changeTotalPrice();
							}
								
							mpopup.dismiss();
							exAdapter.notifyDataSetChanged();
						}
    				});
					
				    ImageButton btnCancel = (ImageButton) popUpView.findViewById(R.id.btnCancel);
				    btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mpopup.dismiss();

                            db.removeProductAmount(myAct.get_shop_id(), selectedProductId, myAct.get_action());

							if(lock_discount == 0) clickedRow.set_discount(0);
							clickedRow.set_amount(0);
							clickedRow.set_bonus(0);

							exAdapter.set_child(groupPosition, childPosition, clickedRow);
							updateSaveButton();
							changeTotalPrice();
							exAdapter.notifyDataSetChanged();
						}
					});

					ImageButton btnClose = (ImageButton) popUpView.findViewById(R.id.btnClose);
					btnClose.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mpopup.dismiss();
							
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						getCurrentFocus();
					    
						exAdapter.notifyDataSetChanged();
						
						}
					});

					ImageView infoImg = (ImageView) popUpView.findViewById(R.id.productInfo);
					infoImg.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mpopup.dismiss();
							
							popUpView = getLayoutInflater().inflate(R.layout.pop_product_info, null);
							
							mpopup = new PopupWindow(popUpView,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT, true);
							mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
			    			mpopup.showAtLocation(findViewById(R.id.places_title_bar), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
			    			
			    			TextView pname  = (TextView) popUpView.findViewById(R.id.info_products_name);
			    			TextView pprice = (TextView) popUpView.findViewById(R.id.info_products_price);
			    			TextView pinfo  = (TextView) popUpView.findViewById(R.id.info_products_desc);

                            final ImageView pimage  = (ImageView) popUpView.findViewById(R.id.info_products_photo);

			    			Product pr = db.getProductData(clickedRow.get_product_id());
			    			pname.setText(pr.get_name());
			    			pprice.setText(StaticLib.formatNumber(clickedRow.get_price()));
			    			pinfo.setText(pr.get_desc());


                            if(pr.get_photo() != null && pr.get_photo().length() > 0) {
                                pimage.setVisibility(View.VISIBLE);
                                String folder = String.format("%6s", "" + current_AspId).replace(' ', '0') + "/300x300/";
                                String url = "https://images.example/upload/" + folder + pr.get_photo();
                                Log.d("info photo", url);
                                imgLoad.showImage(url, pimage, 300);
                            }
                            else {
                                pimage.setVisibility(View.GONE);
                            }


			    			Button btnClose = (Button) popUpView.findViewById(R.id.btnCloseInfo);
			    			btnClose.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									mpopup.dismiss();
								try {
			    			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							    View view = getCurrentFocus();
			        		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}
								catch(Exception e)  {}
								}
			
							});

							
							
						}
					});
				}

				return false;
			}
		});
	}


    public void openCard_Init(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final EditText inp_number = new EditText(this);
        TextView txt_info = new TextView(this);
        txt_info.setTextColor(myContext.getResources().getColor(R.color.White));
        inp_number.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        txt_info.setText(R.string.nfc_read_info);
        layout.setPadding(20, 10, 20, 20);
        layout.addView(txt_info);
        layout.addView(inp_number);

        inp_number.setEnabled(false);

        // set dialog message
        alertDialogBuilder.setView(layout);
        alertDialogBuilder
                .setMessage(R.string.enter_card_number)
                .setCancelable(true)
                .setPositiveButton("Шалгах",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        if(current_cardTag.length() > 3) checkCardServer(current_cardTag);
                    }
                })
                .setNegativeButton("Хаах",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        current_cardTag = "";
                        dialog.cancel();
                        finish();
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        IntentFilter intentFilter = new IntentFilter("mn.btgt.manager.MAIN");
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String cardId = intent.getStringExtra("cardId");
                Log.d("sample log", "MyLocation BroadcastReceiver onReceive : "+cardId);
                if(cardId != null && cardId.length() > 3) {
                    current_cardTag = cardId;
                    inp_number.setText(cardId);
                    db.removeActivity(myAct.get_action(), myAct.get_shop_id());
                    checkCardServer(cardId);
                }
            }
        };

        myContext.registerReceiver(mReceiver, intentFilter);

    }
    public void openCard(){
	 alertDialog.show();
	}

}
