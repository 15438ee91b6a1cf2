package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import java.util.HashMap;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.CustomRequestObject;
import mn.btgt.manager.library.StaticLib;
import org.json.JSONException;
import org.json.JSONObject;

public class SellActivity extends Activity implements AdapterView.OnItemSelectedListener {

    Context myContext;
    private TextView titlbar;

    private MyActivity myAct;
    Button btn_save;

    ManagerDB db;

    private int lock_discount_shop;

    boolean show_payment_type;
    private String myIMEI, myPass, myDevId;
    int product_setID;
    int price_cat;     // current price_cat
    private Shop currentShop = null;


    public void zeelGenerateCode_save(String code) {
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("zeel", String.valueOf(zeelAmt));
        mRequestParams.put("total", String.valueOf(myAct.getTotal_price()));
        mRequestParams.put("sid", "" + myAct.get_shop_id());
        mRequestParams.put("oid", "" + myAct.get_order_id());
        mRequestParams.put("code", code);
        mRequestParams.put("t", "" + myAct.get_moddate());
        mRequestParams.put("a", "set");

        RequestQueue queue = Volley.newRequestQueue(this);
        Log.e("send data", mRequestParams.toString());
        CustomRequestObject jsObjRequest = new CustomRequestObject(Request.Method.POST, "https://api.tracker.example/mercury.php/zeelGenerateCode", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                stopPD();
                try {
                    if (response.getInt("success") == 1) {
                        toast("Зээлийн олголт амжилттай хийгдлээ");
                    } else {
                        toast(response.getString("msg"));
                    }

                } catch (JSONException e) {
                    toast("Зээлийн олгох үед алдаа гарла.");
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsObjRequest);
    }

    private Double zeelAmt;
    public void zeelGenerateCode(double zeel) {
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("zeel", String.valueOf(zeel));
        mRequestParams.put("total", String.valueOf(myAct.getTotal_price()));
        mRequestParams.put("sid", "" + myAct.get_shop_id());
        mRequestParams.put("oid", "" + myAct.get_order_id());
        mRequestParams.put("t", "" + myAct.get_moddate());
        mRequestParams.put("a", "code");

        RequestQueue queue = Volley.newRequestQueue(this);
        Log.e("send data", mRequestParams.toString());
        CustomRequestObject jsObjRequest = new CustomRequestObject(Request.Method.POST, "https://api.tracker.example/mercury.php/zeelGenerateCode", myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopPD();
                        try {
                            if (response.getInt("success") == 1) {
                                zeelCode = response.getString("code");
                                zeelAmt = response.getDouble("zeel");
                                toast("зээлийн хүсэлт амжилттай илгээгдлээ. та утсаар ирсэн нууц кодыг оруулна уу.");
                            } else {
                                toast(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("zeel info", response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                Toast.makeText(myContext,
                        getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        );
        queue.add(jsObjRequest);
    }

    public void show_ChangeRD(View v) {   // POPUP RD number change
        if (currentShop == null) return;
        if (!myAct.get_action().equals("sell")) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txt_number = new TextView(this);
        txt_number.setText(getString(R.string.mysale_rd));
        txt_number.setTextColor(myContext.getResources().getColor(R.color.White));
        final EditText inp_number = new EditText(this);
        inp_number.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1.0));
        inp_number.setText(myAct.get_rd());

        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(20, 10, 20, 20);
        layout.addView(txt_number);
        layout.addView(inp_number);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setMessage(getString(R.string.save_sell_changeRD))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.action_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String rd = inp_number.getText().toString().trim();
                        if (rd.length() >= 4)  myAct.set_rd(rd);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void saveSell(View view) {
        EditText txt_rd = (EditText) findViewById(R.id.edit_rd);
        if (txt_rd.getText() != null) myAct.set_rd(txt_rd.getText().toString().trim());
        else  myAct.set_rd("");
        popUpView = getLayoutInflater().inflate(R.layout.popup_save_sell, null);
        mpopup = new PopupWindow(popUpView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
        mpopup.showAtLocation(this.findViewById(R.id.places_title_bar), Gravity.CENTER | Gravity.TOP, 0, 150);
        final TextView popup_title = (TextView) popUpView.findViewById(R.id.popup_title);
        popup_title.setText(titlbar.getText());
        final EditText edit_sell_comment = (EditText) popUpView.findViewById(R.id.edit_sell_comment);

        // payment type selection
        final LinearLayout ptl = (LinearLayout) popUpView.findViewById(R.id.save_sell_payment_type);
        final Spinner sp_types = (Spinner) popUpView.findViewById(R.id.save_sell_payment_type_list);
        String ptypes [] = db.getPaymentTypes();
        if (show_payment_type) {
            ptl.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapterTypes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ptypes);
            adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_types.setAdapter(adapterTypes);
            if (myAct.get_type() == 0) sp_types.setSelection(0);
            else if (myAct.get_type() == 1) sp_types.setSelection(1);
            else if (myAct.get_type() == 2) sp_types.setSelection(2);
            else if (myAct.get_type() == 30) sp_types.setSelection(3);
        } else {
            ptl.setVisibility(View.GONE);
        }
        sp_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View view, int pos, long id) {
                if (pos == 0) myAct.set_type(0);
                else if (pos == 1) myAct.set_type(1);
                else if (pos == 2) myAct.set_type(2);
                else if (pos == 3) myAct.set_type(30);
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        ToggleButton btn_print = (ToggleButton) popUpView.findViewById(R.id.TB_print);
        ToggleButton btn_send = (ToggleButton) popUpView.findViewById(R.id.TB_direct);
        btn_print.setChecked(save_print);
        if (myAct.get_shop_id() >= 0) {
            btn_send.setChecked(save_send);
        } else {
            btn_send.setChecked(false);
            btn_send.setVisibility(View.GONE);
        }
        btn_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_print = !save_print;
            }
        });
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_send = !save_send;
            }
        });
        final TextView txt_sell_total = (TextView) popUpView.findViewById(R.id.txt_sell_total);
        final TextView totalDiscount = (TextView) popUpView.findViewById(R.id.edit_sell_discount_per);
        final TextView totalAmt = (TextView) popUpView.findViewById(R.id.edit_sell_discount_amt);
        totalAmt.setKeyListener(null);
        if (lock_discount_shop == 1) totalDiscount.setEnabled(false);
        else totalDiscount.setEnabled(true);
        final CheckBox check_local = (CheckBox) findViewById(R.id.checkbox_localorder);
        edit_sell_comment.setText(myAct.get_comment());
        HashMap<String, Double> sell_total = db.getProductsTotal(myAct.get_shop_id(), myAct.get_action());
        myAct.set_quantity(sell_total.get("qty").intValue());
        myAct.setTotal_price(sell_total.get("dtotal"));

        myAct.set_product_set_id(product_setID);
        myAct.set_product_price_id(price_cat);

        if (sell_total.get("qty") > 0) {
            txt_sell_total.setText("Нийт: " + StaticLib.formatNumber(sell_total.get("dtotal")) + " төг (" + String.valueOf(sell_total.get("qty")) + ")");
        } else {
            txt_sell_total.setText(R.string.lbl_empty_activity);
        }
        totalDiscount.setText("" + myAct.get_after_discount());
        if (check_local.isChecked()) {
            myAct.set_local(1);
        } else {
            myAct.set_local(0);
        }
        final ImageView imgSign = (ImageView) popUpView.findViewById(R.id.img_saveUserSign);
        imgSign.setImageBitmap(StaticLib.getBitmapbySource(myAct.get_usersign()));
        Button btnSign = (Button) popUpView.findViewById(R.id.btnDrawSign);
        myAct.set_rd(txt_rd.getText().toString().trim());

        ImageButton btnPrint = (ImageButton) popUpView.findViewById(R.id.save_sell_print_bill);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print_data(myAct, true);
            }
        });

        Button btnRd = (Button) popUpView.findViewById(R.id.save_sell_change_rd);
        btnRd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_ChangeRD(v);
            }
        });

        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popUpViewSign = getLayoutInflater().inflate(R.layout.popup_drawsign, null);
                final PopupWindow sign_window = new PopupWindow(popUpViewSign, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                sign_window.setAnimationStyle(android.R.style.Animation_Dialog);
                sign_window.showAtLocation(findViewById(R.id.places_title_bar), Gravity.CENTER | Gravity.TOP, 0, 150);
                Button btnDone = (Button) popUpViewSign.findViewById(R.id.BtnSignDone);
                Button btnExit = (Button) popUpViewSign.findViewById(R.id.BtnSignExit);
                Button btnCode = (Button) popUpViewSign.findViewById(R.id.BtnSignCodeGen);
                LinearLayout layer = (LinearLayout) popUpViewSign.findViewById(R.id.zeelLayer);
                if (myCreditLoan > 10) {
                    layer.setVisibility(View.VISIBLE);
                    TextView zeelErh = (TextView) popUpViewSign.findViewById(R.id.draw_zeel_erh);
                    TextView padTotal = (TextView) popUpViewSign.findViewById(R.id.draw_padaan_dun);
                    zeelErh.setText(StaticLib.formatNumber(myCreditLoan));
                    padTotal.setText(StaticLib.formatNumber(myAct.getTotal_price()));
                } else {
                    layer.setVisibility(View.GONE);
                }

                final GestureOverlayView signData = (GestureOverlayView) popUpViewSign.findViewById(R.id.my_signaturePad);
                btnCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean valid=false;
                        double zeel=0.00;
                        EditText loanTotal = (EditText) popUpViewSign.findViewById(R.id.draw_zeel_dun);
                        TextView cashTotal = (TextView) popUpViewSign.findViewById(R.id.draw_belen_dun);
                        cashTotal.setText("---");
                        if (loanTotal.getText().length() > 0) {
                            try {
                                zeel = Double.valueOf(loanTotal.getText().toString());
                            } catch (Exception e) {
                                toast("Тоо буруу байна.");
                            }
                            if ((myAct.getTotal_price() - zeel) > 0 && zeel > 100) {
                                cashTotal.setText(StaticLib.formatNumber(myAct.getTotal_price() - zeel));
                                valid = true;
                            }
                        }
                        if (valid) {
                            startPD("Түр хүлээнэ үү.");
                            zeelGenerateCode(zeel);
                        }
                    }
                });
                btnExit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sign_window.dismiss();
                    }
                });
                btnDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            signData.setDrawingCacheEnabled(true);
                            Bitmap bm = Bitmap.createScaledBitmap(signData.getDrawingCache(), StaticLib.usersign_width, StaticLib.usersign_height, false);
                            imgSign.setImageBitmap(bm);
                            String src = StaticLib.getSourceBitmap(bm);
                            myAct.set_usersign(src);
                            Log.d("bitmap source", "size :" + src.length() + " === " + src);

                        } catch (Exception e) {
                            Log.v("Gestures", e.getMessage());
                            e.printStackTrace();
                        }

                        EditText me_loanCode = (EditText) popUpViewSign.findViewById(R.id.Zeel_onceCode);
                        String userZeelCode = me_loanCode.getText().toString();
                        if ((userZeelCode.length() > 3) && (!userZeelCode.equals(zeelCode))) {
                            Toast.makeText(myContext, getString(R.string.zeel_auth_code_error), Toast.LENGTH_SHORT).show();
                        }
                        if (myCreditLoan > 100 &&  zeelCode.length() > 4) {

                            String cc = me_loanCode.getText().toString().trim();

                            if ( cc.equals(zeelCode)) {
                                zeelGenerateCode_save(cc);
                                sign_window.dismiss();
                            }
                        } else {
                            sign_window.dismiss();
                        }

                    }
                });
                Button btnClear = (Button) popUpViewSign.findViewById(R.id.BtnSignClear);
                btnClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signData.clear(true);
                    }
                });
            }
        });
        Button btnOk = (Button) popUpView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopup.dismiss();
                String comment = "";
                if (edit_sell_comment.getText() != null) comment = edit_sell_comment.getText().toString();
                if (myAct.get_moddate() < (System.currentTimeMillis() - 20 * 24 * 3600 * 1000)) {
                    myAct.set_moddate(System.currentTimeMillis());
                }
                String x = totalDiscount.getText().toString();
                if (x.length() > 0) {
                    Double dis = 0.00;
                    try {
                        dis = Double.valueOf(x);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myAct.set_after_discount(dis);
                } else {
                    myAct.set_after_discount(0.00);
                }
                myAct.set_comment(comment);

                myAct.set_updated(true);   // mark the MyAct as Modified so know what to send
                db.addOrUpdateActivity(myAct);  // write modified myAct to myDB
                // mark shop color it was modified
                if (myAct.get_action().equals("sell") || myAct.get_action().equals("order")) {
                    db.setShopColor2(myAct.get_shop_id(), 1);   // 1 modified item existing for Shop
                }
                if (save_sendOrder) {
                    save_send = true;
                }
                if (save_send || myAct.get_action().equals("mysal")) {
                    Log.e("ganaa log", "send order called ");
                    sendDataActivity(myAct);  // Force myAct data to be send to web
                }else if (save_print&& !printOnline ) {   // if Save & Print just ONLINE - do not print now
                    print_data(myAct, true);
                }
                updateSaveButton();
                finish();
            }
        });
        Button btnClose = (Button) popUpView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopup.dismiss();
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View vi = getCurrentFocus();
                    imm.hideSoftInputFromWindow(vi.getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        });
    }
    public void showPaper(View v) {
        print_data(myAct, false);
    }
    private boolean save_sendOrder;
    private Boolean save_send;
    private Boolean save_print;
    private boolean printOnline;
    private String zeelCode;
    private Double myCreditLoan;
    private PopupWindow mpopup;
    View popUpView;
    boolean is_data_changed;
    private void updateSaveButton() {
        is_data_changed = true;  // data changed, save is needed
        btn_save.setEnabled(true);
        btn_save.setText(R.string.action_save);
        btn_save.setTextColor(getResources().getColor(R.color.Crimson));
    }


}
