package mn.btgt.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

/**
 * Product list screen: products grouped under headers, with a quantity editor on each row that
 * checks stock and saves every change to ManagerDB straight away.
 */
public class SellActivity extends Activity implements AdapterView.OnItemSelectedListener {

    ManagerDB db;
    private MyActivity myAct;
    private boolean show_photos;
    private boolean sell_by_box;

    /**
     * Box size per product id. Every product shown without a bonus must have an entry here,
     * because the row reads it even when sell_by_box is off.
     */
    HashMap<Integer, Integer> inbox;
    ExpandableListAdapter exAdapter;
    List<String> header;
    HashMap<Integer, List<Product>> items;
    /**
     * Per group position, the ids of products in that group whose amount or bonus is above zero.
     * set_child keeps it current, and getGroupView uses it to colour the header.
     */
    HashMap<Integer, ArrayList<Integer>> group_color;
    /**
     * Rows keyed by header title. Every entry in header needs a list here, or getChildrenCount
     * fails.
     */
    HashMap<String, List<ProductAmount>> child;
    private imageLoad2 imgLoad;
    private boolean disable_owersale;
    private String current_AspId;
    private String current_cardTag;

    private HashMap<String, Boolean> updated_flds;

    /**
     * Groups are the header strings. A group's children are found by looking up its title in the
     * child map.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> header;
        private HashMap<String, List<ProductAmount>> child;


        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // The row captures this ProductAmount as final. Every click listener below changes
            // this same object.
            final ProductAmount childText = (ProductAmount) getChild(groupPosition, childPosition);
            Log.e("row init", "row init : " + childText.get_name() + " info " + childText.get_info());
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_product, null);
            }

            // Rows whose info is "max6" show fixed quantity buttons 0 to 7 instead of the +/- box.
            boolean mode_max6 = childText.get_info().equals("max6");
            TextView product_name = (TextView) convertView.findViewById(R.id.car_name);
            TextView product_price = (TextView) convertView.findViewById(R.id.product_row_item_price);
            TextView product_code = (TextView) convertView.findViewById(R.id.product_row_item_key);
            TextView product_barcode = (TextView) convertView.findViewById(R.id.product_row_item_barcode);
            TextView product_amount = (TextView) convertView.findViewById(R.id.product_row_item_amount);
            TextView product_total = (TextView) convertView.findViewById(R.id.product_row_item_total);
            TextView product_discount = (TextView) convertView.findViewById(R.id.product_row_item_discount);
            TextView product_bal = (TextView) convertView.findViewById(R.id.product_row_item_bal);
            ImageView Product_img = (ImageView) convertView.findViewById(R.id.photo_row_items);
            LinearLayout max6 = (LinearLayout) convertView.findViewById(R.id.max6_btns);
            LinearLayout norml = (LinearLayout) convertView.findViewById(R.id.normal_qty_box);
            Button qty_amount0 = (Button) convertView.findViewById(R.id.buttonQty0);
            Button qty_amount1 = (Button) convertView.findViewById(R.id.buttonQty1);
            Button qty_amount2 = (Button) convertView.findViewById(R.id.buttonQty2);
            Button qty_amount3 = (Button) convertView.findViewById(R.id.buttonQty3);
            Button qty_amount4 = (Button) convertView.findViewById(R.id.buttonQty4);
            Button qty_amount5 = (Button) convertView.findViewById(R.id.buttonQty5);
            Button qty_amount6 = (Button) convertView.findViewById(R.id.buttonQty6);
            Button qty_amount7 = (Button) convertView.findViewById(R.id.buttonQty7);

            Button inc_amount = (Button) convertView.findViewById(R.id.buttonInc);
            Button dec_amount = (Button) convertView.findViewById(R.id.buttonDec);

            product_name.setText(childText.get_name());
            product_barcode.setText(childText.get_barcode());
            product_code.setText(childText.get_key());
            product_bal.setText(childText.get_balance() + "");
            product_price.setText(StaticLib.formatNumber(childText.get_price()));

            String photoFile = childText.get_photo();

            // The image is hidden whenever photos are off or there is no file name. Because rows
            // are recycled, an image left visible would show another product's photo.
            if (show_photos && photoFile != null && photoFile.length() > 0) {
                Product_img.setVisibility(View.VISIBLE);
                // photos are stored under the zero-padded company id
                String folder = String.format("%6s", current_AspId + "").replace(' ', '0') + "/300x300/";

                String url = "https://upload1.photostore.example/upload/" + folder + photoFile;
                Log.d("info photo", url);
                imgLoad.showImage(url, Product_img, 300);
            } else {
                Product_img.setVisibility(View.GONE);
            }

            // Bonus rows show both parts. For amount 5, bonus 2 and price 100, the total reads
            // "<total> + 200".
            if (childText.get_bonus() > 0) {
                product_amount.setText(StaticLib.formatNumber(childText.get_amount()) + " + " + StaticLib.formatNumber(childText.get_bonus()));
                product_total.setText(StaticLib.formatNumber(childText.get_total()) + " + " + StaticLib.formatNumber(childText.get_bonus() * childText.get_price()));
            } else {
                // Unboxing the Integer fails if inbox has no entry for this product.
                int box = inbox.get(childText.get_product_id());
                if (mode_max6) {
                    max6.setVisibility(View.VISIBLE);
                    norml.setVisibility(View.GONE);

                    // The button that equals the current amount is shown in red, and the others in
                    // black. The comparison is exact, so an amount outside 0 to 7 or with a
                    // fraction highlights none.
                    if (childText.get_amount() == 0) {
                        qty_amount0.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount0.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (childText.get_amount() == 1) {
                        qty_amount1.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount1.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (childText.get_amount() == 2) {
                        qty_amount2.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount2.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (childText.get_amount() == 3) {
                        qty_amount3.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount3.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (childText.get_amount() == 4) {
                        qty_amount4.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount4.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (childText.get_amount() == 5) {
                        qty_amount5.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount5.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (childText.get_amount() == 6) {
                        qty_amount6.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount6.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (childText.get_amount() == 7) {
                        qty_amount7.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount7.setTextColor(getResources().getColor(R.color.Black));
                    }
                } else {
                    max6.setVisibility(View.GONE);
                    norml.setVisibility(View.VISIBLE);
                    // Shows boxes, then units. With amount 12 and box 6 it reads "2 : 12".
                    if (sell_by_box) {
                        product_amount.setText(StaticLib.formatNumber(childText.get_amount() / box) + " : " + StaticLib.formatNumber(childText.get_amount()));
                    } else {
                        product_amount.setText(StaticLib.formatNumber(childText.get_amount()));
                    }
                }
                product_total.setText(StaticLib.formatNumber(childText.get_total()));
            }
            // The name turns green for any non-zero amount, bonus rows included.
            if (childText.get_amount() != 0) {
                product_name.setTextColor(getResources().getColor(R.color.DarkGreen));
            } else {
                product_name.setTextColor(getResources().getColor(R.color.Black));
            }
            if (childText.get_discount() != 0) {
                // The discount is shown as a negative percentage and is hidden when it is zero.
                product_discount.setText("-" + StaticLib.numberPercent(childText.get_discount()) + "%");
                product_discount.setVisibility(View.VISIBLE);
            } else {
                product_discount.setVisibility(View.GONE);
            }
            // Listeners are set again on every bind, so a recycled row's buttons act on the
            // ProductAmount it now shows. Each quantity button follows the same order: refresh
            // today's sold quantity, check the fuel limit, check stock, then write the amount. If
            // a check fails, nothing is written.
            qty_amount0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reload today's sold quantity for this product and shop before checking
                    // stock, so the check uses stored sales rather than a stale value.
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));


                    double d = 0;
                    double getamount = childText.get_amount();

                    // The fuel limit check runs only when current_AspId is "372" and the card tag
                    // is longer than four characters. Both fields must be non-null here.
                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(0.0)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    // When overselling is disabled, the new amount plus today's sales may not
                    // exceed the balance. With balance 10 and 8 sold today, choosing 3 (11) is
                    // refused and choosing 2 (10) is allowed.
                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        Double tmp = childText.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    // The amount is replaced, not added to. The value is then written to the
                    // adapter model, which updates the group colour and items, and saved to the
                    // database. After that, the save button, the total and the list are refreshed.
                    childText.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            qty_amount1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));


                    double d = 1;
                    double getamount = childText.get_amount();

                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        Double tmp = childText.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    childText.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            qty_amount2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));


                    double d = 2;
                    double getamount = childText.get_amount();


                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(2.0)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }
                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        Double tmp = childText.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    childText.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            qty_amount3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));


                    double d = 3;
                    double getamount = childText.get_amount();


                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        Double tmp = childText.get_balance_today() + d;
                        if (bal < tmp) {


                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    childText.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            qty_amount4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));

                    double getamount = childText.get_amount();

                    double d = 4;

                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        Double tmp = childText.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    childText.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            qty_amount5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));


                    double d = 5;
                    double getamount = childText.get_amount();
                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        Double tmp = childText.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    childText.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            qty_amount6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));


                    double d = 6;
                    double getamount = childText.get_amount();


                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        Double tmp = childText.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    childText.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            qty_amount7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));


                    double d = 7;
                    double getamount = childText.get_amount();


                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        Double tmp = childText.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    childText.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Steps up by one box when sell_by_box is set, and by one unit otherwise. With amount
            // 12 and box 6 the new amount is 18.
            inc_amount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> dx = db.getProductsTodayQTY(childText.get_product_id(), "sell", childText.get_shop_id());
                    childText.set_balance_today(dx.get("amount"));
                    double d = childText.get_amount();
                    double boxx = 1;
                    if (sell_by_box) {
                        boxx = inbox.get(childText.get_product_id());
                    }
                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        // Unlike the fixed buttons, the increment uses checkWeight() without a
                        // quantity.
                        if (!checkWeight()) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }
                    if (disable_owersale) {
                        Double bal = childText.get_balance();
                        // The stock check adds today's sales, the current amount and the step.
                        // With balance 30, 10 sold today, amount 12 and step 6, the sum is 28, so
                        // the step is allowed.
                        Double tmp = childText.get_balance_today() + d + boxx;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }
                    childText.set_amount(d + boxx);
                    exAdapter.set_child(groupPosition, childPosition, childText);
                    db.addOrUpdateProductAmount(updated_flds, childText);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();

                }
            });
            // Decreasing does not reload today's sales or run the limit and stock checks.
            dec_amount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double d = childText.get_amount();
                    double boxx = 1;
                    if (sell_by_box) {
                        boxx = inbox.get(childText.get_product_id());
                    }

                    // Only a strictly positive result is kept. With amount 4 and box 6 the amount
                    // becomes 0.
                    if (d - boxx > 0) {
                        childText.set_amount(d - boxx);
                        exAdapter.set_child(groupPosition, childPosition, childText);
                        db.addOrUpdateProductAmount(updated_flds, childText);
                        updateSaveButton();
                        changeTotalPrice();
                    } else {
                        // At zero the stored record is deleted rather than saved with a zero
                        // amount. The delete is keyed by myAct's shop and action, not by the row's
                        // shop.
                        childText.set_amount(0);
                        exAdapter.set_child(groupPosition, childPosition, childText);
                        db.removeProductAmount(myAct.get_shop_id(), childText.get_product_id(), myAct.get_action());
                    }
                    exAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Fails if the header title has no list in child.
            return this.child.get(this.header.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.header.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.header.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids, which is why hasStableIds returns false.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_header, null);
            }


            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.item_header);
            // The header is green while at least one product in the group has an amount or bonus,
            // and dark blue otherwise.
            if (group_color.containsKey(groupPosition) && group_color.get(groupPosition).size() > 0) {
                lblListHeader.setTextColor(getResources().getColor(R.color.DarkGreen));
            } else {
                lblListHeader.setTextColor(getResources().getColor(R.color.DarkBlue));
            }


            lblListHeader.setText(headerTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Keeps group_color and items in line with the edited row. group_color must already hold a
         * list for this group position.
         */
        public void set_child(int groupPosition, int childPosition, ProductAmount p) {

            ProductAmount child = (ProductAmount) getChild(groupPosition, childPosition);

            if (p.get_bonus() > 0 || p.get_amount() > 0) {
                // Each product id is added at most once, so a header stays green until the last
                // selected product in the group is cleared.
                if (!group_color.get(groupPosition).contains(p.get_product_id())) {
                    group_color.get(groupPosition).add(p.get_product_id());
                }
            } else {
                // The list holds Integer ids, so the entry is removed by its found index. Passing
                // the int id to remove would treat it as a position.
                int index = group_color.get(groupPosition).indexOf(p.get_product_id());
                if (index > -1) {
                    group_color.get(groupPosition).remove(index);
                }
            }
            Log.d("set child", "p :" + p.get_name());
            // The edited values are copied into the matching Product through clone(p), found by
            // category and list index. Nothing is copied if the category is not in items.
            if (items.containsKey(p.get_cat_id())) {
                Log.d("set child", p.get_list_index() + " - name :" + p.get_name() + " amount:" + p.get_amount());
                items.get(p.get_cat_id()).get(p.get_list_index()).clone(p);
            }

        }
    }

}
