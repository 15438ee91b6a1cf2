package mn.btgt.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ImageView;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints a sale receipt on an ESC/POS printer through the shared static my_print, using the shop,
 * price-list, box and layout settings held in its fields.
 */
public class SellActivity extends Activity implements AdapterView.OnItemSelectedListener {
    ManagerDB db;
    private MyActivity myAct;
    private Shop currentShop;
    static EscPosPrinter my_print;

    HashMap<Integer, Integer> inbox;

    private int prev_score;
    private Integer printer_char_width;
    private String pad_head;
    private String pad_foot;
    private String company_rd;
    private String pad_title;
    private String pad_company;
    private String pad_username;
    private boolean showBox, hide_name2;
    private boolean hideBarcode;
    private boolean show_Main_price;
    private boolean show_dis, show_dis2;
    private HashMap<Integer, Double> MainPriceList;
    private int chars_size;

    /**
     * Builds the receipt for act in print order: logo, company and shop header, sold rows, bonus
     * and written-off sections, totals, signature and footer. A row whose amount and bonus are
     * both zero prints nothing.
     */
    private void print_data(String company, String billinfo, MyActivity act, List<ProductAmount> datas) {
        String padaanStr = "";

        // An empty company name falls back to the configured company. billinfo is then replaced by
        // the RD line built from company_rd, discarding what was passed.
        if (company.length() == 0) {
            company = pad_company;
            billinfo = "РД :" + company_rd;
        }

        ImageView myImage = findViewById(R.id.myLogoPrint);
        Log.d("printer log", datas.toString());

            // With no rows nothing is printed, not even the logo; only the final log still runs.
            if (datas.size() > 0) {
                String bz = "";
                // Payment type codes 0, 1, 2 and 30 have labels. Any other code leaves bz empty,
                // so the payment line shows its label text alone.
                switch (act.get_type()) {
                    case 0:
                        bz = "Бэлэн";
                        break;
                    case 1:
                        bz = "Зээл";
                        break;
                    case 2:
                        bz = "Данс";
                        break;
                    case 30:
                        bz = "Бусад";
                        break;
                }

                // myLogoPrint must hold a BitmapDrawable for this cast. The logo is prepared and
                // sent as its own job, and the buffer cleared, before any text is added.
                Bitmap largeIcon = ((BitmapDrawable) myImage.getDrawable()).getBitmap();
                if (largeIcon != null) {
                    my_print.set_align("CENTER");
                    my_print.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
                    StaticLib.sendData(my_print.prepare());
                    my_print.clearData();
                }
            // The activity-wide discount, the head text and the action checks come from the field
            // myAct, while the other bill data come from the act argument.
            Double aDiscount=myAct.get_after_discount();
                my_print.set_charType("B");
                if (!hide_name2) {
                    my_print.text(company);
                    if (billinfo.length() > 2) {
                        my_print.text(billinfo);
                    }
                }
                // StringUtils.center pads the title to 30 characters with repeats of "- " on both
                // sides. A title of 30 or more characters is left as is.
                my_print.text(StringUtils.center(pad_title, 30, "- "));
                my_print.set_charType("NORMAL");

                my_print.set_align("LEFT");

                // Header text prints only when longer than 2 characters and, unlike most lines, is
                // not copied into padaanStr.
                if (pad_head.length() > 2) {
                    my_print.text(pad_head);
                }

                String row = getString(R.string.pad_worker_lbl) + pad_username;
                my_print.text(row);
                padaanStr += "\n" + row;
                if (myAct.get_head().length() > 1) {
                    row = myAct.get_head();
                    padaanStr += "\n" + row;
                    my_print.text(row);
                }
                String my_this_shop_code = "";
                // without a shop the previous line is printed again
                if (currentShop != null) {
                    if (!currentShop.get_code().isEmpty() && currentShop.get_code().length() > 2)
                        my_this_shop_code = currentShop.get_code() + " - ";
                    row = getString(R.string.pad_contact_lbl) + my_this_shop_code + act.get_shop_name();

                    if (!currentShop.get_phone().isEmpty())
                        row += "\n" + "Утас :" + currentShop.get_phone();
                    if (!hide_name2) {
                        if (!currentShop.get_noatus_rd().isEmpty())
                            row += "\n" + getString(R.string.pad_company_rd) + currentShop.get_noatus_rd();
                    }
                }
                padaanStr += "\n" + row;
                my_print.text(row);
                String paymentMethod = getString(R.string.pad_paymet_method_lbl);
                paymentMethod += bz;
                padaanStr += "\n" + paymentMethod;
                my_print.text(paymentMethod);
                String gu_zahialga = "";
                // The bill number is printed only for order ids above 10000.
                if (act.get_order_id() > 10000)
                    gu_zahialga += getString(R.string.pad_bill_no) + act.get_order_id() + "\n";


                gu_zahialga += getString(R.string.act_date_lbl) + StaticLib.longToStrDateTime(act.get_moddate());
                gu_zahialga += "\n- - - - - - - - - - - - - - - -";
                padaanStr += "\n" + gu_zahialga;
                my_print.text(gu_zahialga);

                float NiitToo = 0, AktNiitToo = 0;
                int AllBox = 0;
                double discount_min = 100, discount_max = 0, NiitDun = 0, NiitDunReal = 0, NiitBonus = 0;
                double dun_discount = 0;
                String bonus_str = "", info_set = "", removed_str = "";
                // Rows show the product key by default, or the barcode when the print_code setting
                // equals "1". hideBarcode drops the code entirely.
                String print_codeFld = "key";
                if (db.getSetting("print_code").equals("1"))
                    print_codeFld = "barcode";
                // Written-off and returned lines for the activity's shop. They print after the
                // bonus section, and only for "order" and "sell" actions.
                List<ProductAmount> dataRemAkt = db.getProductAmountDataRemAkt(act.get_shop_id());

                // Printers wider than 60 characters get the detailed layout with a name column of
                // at least 23 characters. Others get the compact layout with at least 32. A larger
                // chars_size widens either.
                if (printer_char_width > 60) {
                    int chars_count2 = 0, nameFontSize = 23;
                    if (chars_size > nameFontSize) nameFontSize = chars_size;
                    //DETALED PRINTING
                    String t1 = getString(R.string.pad_head_label_code80);
                    if (hideBarcode) t1 = getString(R.string.pad_head_label_no_code80);
                    t1 += "\n- - - - - - - - - - - - - - - - - - - - - - -";
                    padaanStr += "\n" + t1;
                    my_print.text(t1);

                    // ic numbers the sold rows and carries on into the written-off rows, so those
                    // continue the sequence. ib numbers the bonus rows from 1 on its own.
                    int ic = 1, ib = 1;

                    for (ProductAmount item : datas) {
                        if (item.get_amount() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            // Descriptions starting with "***" are collected, without the marker,
                            // into the extra-information block printed after the item lists. Only
                            // the detailed layout collects them.
                            if (prow.get_desc().startsWith("***")) {
                                info_set += prow.get_desc().replace("***", "") + "\n- - - - - - - - - - - - - - - - - - - - - - -";
                            }
                            if (hideBarcode)
                                t2 += ic + ")" + prow.get_name();
                            else
                                t2 += ic + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            // Padding with nameFontSize spaces and then cutting to nameFontSize
                            // makes the name column exactly that wide. Shorter text is filled and
                            // longer text truncated. Example: a 9-character "1)A1:Milk" becomes 23
                            // characters.
                            for (int i = 0; i < nameFontSize; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameFontSize);
                            Log.d("ganaa", t2);
                            String tmpStr;
                            if (show_Main_price) {
                                tmpStr = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                            } else {
                                tmpStr = StaticLib.formatNumber(item.get_price());
                            }
                            // Right-aligns the price in a 6-character field, since chars_count2 is
                            // 0 here. Example: a 4-character price gets 2 spaces. A longer number
                            // gets no padding and pushes the rest of the row right.
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double columnWidth = item.get_amount();
                            // inbox maps product id to units per box. Every product in datas and
                            // dataRemAkt needs an entry, since the value is unboxed to int.
                            int box = inbox.get(item.get_product_id());
                            NiitToo += columnWidth;
                            // Prints whole boxes, "+", the loose remainder, "=", then the total.
                            // Example: 25 units at 12 per box gives 2, 1 and 25, and adds 2 to
                            // AllBox.
                            if (showBox && box > 1) {
                                if (columnWidth / box >= 1) {
                                    AllBox += Math.floor(columnWidth / box);
                                    tmpStr = StaticLib.formatNumber(Math.floor(columnWidth / box));
                                    tmpStr += "+" + StaticLib.formatNumber(columnWidth % box);
                                    tmpStr += "=" + StaticLib.formatNumber(columnWidth);
                                } else {
                                    tmpStr = StaticLib.formatNumber(columnWidth);
                                }
                            } else {
                                // Without box display the box count is appended as a raw double,
                                // not through formatNumber. Example: 24 units at 12 per box ends
                                // in " (2.0)Х". In this layout a box size of 1 also takes this
                                // form.
                                if (columnWidth / box >= 1)
                                    tmpStr = StaticLib.formatNumber(columnWidth) + " (" + (columnWidth / box) + ")Х";
                                else tmpStr = StaticLib.formatNumber(columnWidth);
                            }
                            // The quantity field is 3 characters wide here but 4 in the bonus and
                            // written-off rows, so those columns sit one place further right.
                            for (int i = 0; i < 3 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            // Discount is a percentage: the activity-wide after-discount rate plus
                            // the item's own rate. Example: price 1000, quantity 3 and rates 5 + 5
                            // give RowDun 3000 and RowDunReal 2700, adding 300 to dun_discount.
                            double discount = (double) aDiscount + item.get_discount();
                            double discount_items = 0;
                            double show_dis_rate = discount;
                            // When the item has no discount of its own, the shown rate is derived
                            // from the main price list. Example: main price 1200 sold at 1000
                            // gives (1 - 1000/1200) * 100 ≈ 16.67. The charged amount still uses
                            // discount, not this rate.
                            if (show_Main_price && item.get_discount() == 0.0) {
                                show_dis_rate = (1 - item.get_price() / MainPriceList.get(item.get_product_id())) * 100;
                            }
                            // show_dis2 takes precedence over show_dis. discount_items uses only
                            // the item's own rate, not the activity rate. Example: 3 units at 1000
                            // with a 5 percent item rate give 150.
                            if (show_dis_rate > 0 && show_dis2) {
                                discount_items = (item.get_amount() * (item.get_price()) / 100.0) * item.get_discount();
                            } else if (show_dis_rate > 0 && show_dis) {
                                if (show_dis_rate < discount_min) {
                                    discount_min = show_dis_rate;
                                }
                                if (show_dis_rate > discount_max) {
                                    discount_max = show_dis_rate;
                                }
                                tmpStr = StaticLib.formatNumber(show_dis_rate);
                                for (int i = 0; i < 3 - tmpStr.length(); i++)
                                    t2 += " ";
                                t2 += "%" + tmpStr;
                            } else {
                                for (int i = 0; i < 3 + chars_count2; i++) {
                                    t2 += " ";
                                }
                            }
                            double RowDun = item.get_price() * columnWidth;
                            double RowDunReal = item.get_price() * columnWidth * (100 - discount) / 100.0;
                            // With main prices shown, the discount total is measured from the main
                            // price, so it includes the gap between main and sold price. Example:
                            // 1200 * 3 - 2700 = 900 instead of 300.
                            if (show_Main_price) {
                                dun_discount += MainPriceList.get(item.get_product_id()) * columnWidth - RowDunReal;
                            } else {
                                dun_discount += RowDun - RowDunReal;
                            }
                            tmpStr = StaticLib.formatNumber(RowDun);

                            for (int i = 0; i < 10 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "=" + tmpStr;
                            t2 += "\n- - - - - - - - - - - - - - - - - - - - - - -";

                            padaanStr += "\n" + t2;
                            my_print.text(t2);
                            NiitDun += RowDun;
                            NiitDunReal += RowDunReal;
                            ic++;
                        }
                        // Bonus rows are not printed here. They are collected in bonus_str and
                        // printed after the sold goods under their own header, and their quantity
                        // still counts in NiitToo.
                        if (item.get_bonus() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (hideBarcode)
                                t2 += ib + ")" + prow.get_name();
                            else
                                t2 += ib + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameFontSize; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameFontSize);
                            String tmpStr;
                            tmpStr = StaticLib.formatNumber(item.get_price());
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double columnWidth = item.get_bonus();
                            NiitToo += columnWidth;
                            tmpStr = StaticLib.formatNumber(columnWidth);
                            for (int i = 0; i < 4 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            for (int i = 0; i < 4 + chars_count2; i++) {
                                t2 += " ";
                            }
                            double RowDun = item.get_price() * columnWidth;
                            NiitBonus += RowDun;
                            // Bonus goods are valued at the item price and added to NiitDun and
                            // NiitBonus, never to NiitDunReal. So they raise the gross total
                            // without raising what is paid.
                            NiitDun += RowDun;
                            tmpStr = StaticLib.formatNumber(RowDun);
                            for (int i = 0; i < 9 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "=" + tmpStr;
                            bonus_str += t2 + "\n";
                            ib++;
                        }
                    }

                    // written-off / returned items of this shop
                    for (ProductAmount item : dataRemAkt) {
                        // Written-off rows go only to removed_str and AktNiitToo. They add nothing
                        // to NiitToo, NiitDun or NiitDunReal, but their discount does add to
                        // dun_discount.
                        if (item.get_amount() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (hideBarcode)
                                t2 += ic + ")" + prow.get_name();
                            else
                                t2 += ic + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameFontSize; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameFontSize);
                            String tmpStr;
                            if (show_Main_price) {
                                tmpStr = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                            } else {
                                tmpStr = StaticLib.formatNumber(item.get_price());
                            }
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double columnWidth = item.get_amount();
                            int box = inbox.get(item.get_product_id());

                            AktNiitToo += columnWidth;
                            if (showBox && box > 1) {
                                if (columnWidth / box >= 1) {
                                    tmpStr = StaticLib.formatNumber(Math.floor(columnWidth / box));
                                    tmpStr += "+" + StaticLib.formatNumber(columnWidth % box);
                                    tmpStr += "=" + StaticLib.formatNumber(columnWidth);
                                } else {
                                    tmpStr = StaticLib.formatNumber(columnWidth);
                                }
                            } else {
                                if (columnWidth / box >= 1)
                                    tmpStr = StaticLib.formatNumber(columnWidth) + " (" + (columnWidth / box) + ")Х";
                                else tmpStr = StaticLib.formatNumber(columnWidth);
                            }
                            for (int i = 0; i < 4 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            double discount = aDiscount + item.get_discount();
                            double discount_items = 0;
                            if (discount > 0 && show_dis2) {
                                discount_items = (item.get_amount() * (item.get_price()) / 100.0) * item.get_discount();
                            } else if (discount > 0 && show_dis) {
                                if (discount < discount_min) {
                                    discount_min = discount;
                                }
                                if (discount > discount_max) {
                                    discount_max = discount;
                                }
                                tmpStr = StaticLib.formatNumber(discount);
                                for (int i = 0; i < 3 - tmpStr.length(); i++)
                                    t2 += " ";
                                t2 += "%" + tmpStr;
                            } else {
                                for (int i = 0; i < 3 + chars_count2; i++) {
                                    t2 += " ";
                                }
                            }
                            double RowDun = item.get_price() * columnWidth;
                            double RowDunReal = item.get_price() * columnWidth * (100 - discount) / 100.0;
                            if (show_Main_price) {
                                dun_discount += MainPriceList.get(item.get_product_id()) * columnWidth - RowDunReal;
                            } else {
                                dun_discount += RowDun - RowDunReal;
                            }
                            tmpStr = StaticLib.formatNumber(RowDun);

                            for (int i = 0; i < 10 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            if (discount_items == 0) {
                                t2 += "=" + tmpStr;
                            } else {
                                t2 += "=" + tmpStr + "\n \u0425\u04E9\u043d\u0433\u04e9\u043b\u04e9\u043b\u0442 :" + StaticLib.formatNumber(discount_items);
                            }
                            t2 += "\n- - - - - - - - - - - - - - - - - - - - - - -";
                            removed_str += t2 + "\n";
                            ic++;
                        }
                    }

                }//SMALL PRINTING
                else {
                    // chars_count1 and chars_count2 widen the compact price, quantity and rate
                    // fields by 2 each. For example, the price field is 4 + 2 = 6 characters.
                    int chars_count1 = 2, chars_count2 = 2, nameFontSize = 32;
                    if (chars_size > nameFontSize) nameFontSize = chars_size;
                    String t1 = getString(R.string.pad_head_label_code55);
                    if (hideBarcode) t1 = getString(R.string.pad_head_label_no_code55);
                    padaanStr += "\n" + t1;
                    my_print.text(t1);
                    int ic = 1, ib = 1;

                    for (ProductAmount item : datas) {
                        if (item.get_amount() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (prow.get_desc().startsWith("***")) {
                            }
                            if (hideBarcode)
                                t2 += ic + ")" + prow.get_name();
                            else
                                t2 += ic + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameFontSize; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameFontSize);
                            String tmpStr;
                            if (show_Main_price) {
                                tmpStr = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                            } else {
                                tmpStr = StaticLib.formatNumber(item.get_price());
                            }

                            for (int i = 0; i < 4 + chars_count1 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double columnWidth = item.get_amount();
                            int box = inbox.get(item.get_product_id());

                            NiitToo += columnWidth;
                            // This layout already splits into boxes at a box size of 1, and its
                            // fallback below requires a box size above 1.
                            if (showBox && box > 0) {
                                if (columnWidth / box >= 1) {
                                    AllBox += Math.floor(columnWidth / box);
                                    tmpStr = StaticLib.formatNumber(Math.floor(columnWidth / box));
                                    tmpStr += "+" + StaticLib.formatNumber(columnWidth % box);
                                    tmpStr += "=" + StaticLib.formatNumber(columnWidth);
                                } else {
                                    tmpStr = StaticLib.formatNumber(columnWidth);
                                }
                            } else {
                                if (columnWidth / box >= 1 && box > 1)
                                    tmpStr = StaticLib.formatNumber(columnWidth) + " (" + (columnWidth / box) + ")Х";
                                else tmpStr = StaticLib.formatNumber(columnWidth);
                            }
                            for (int i = 0; i < 3 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            double discount = aDiscount + item.get_discount();
                            double discount_items = 0;
                            double show_dis_rate = discount;
                            if (show_Main_price && item.get_discount() == 0.0) {
                                show_dis_rate = (1 - item.get_price() / MainPriceList.get(item.get_product_id())) * 100;
                            }
                            if (discount > 0 && show_dis2) {
                                discount_items = (item.get_amount() * (item.get_price()) / 100.0) * item.get_discount();
                            } else if (show_dis_rate > 0 && show_dis) {
                                if (show_dis_rate < discount_min) {
                                    discount_min = show_dis_rate;
                                }
                                if (show_dis_rate > discount_max) {
                                    discount_max = show_dis_rate;
                                }
                                // The compact layout prints the rate as " -%" plus the number,
                                // right-aligned in 6 characters.
                                tmpStr = " -%" + StaticLib.formatNumber(show_dis_rate);
                                for (int i = 0; i < 4 + chars_count1 - tmpStr.length(); i++)
                                    t2 += " ";
                                t2 += tmpStr;
                            } else {
                                for (int i = 0; i < 4 + chars_count1; i++) {
                                    t2 += " ";
                                }
                            }
                            double RowDun = item.get_price() * columnWidth;
                            double RowDunReal = item.get_price() * columnWidth * (100 - discount) / 100.0;
                            if (show_Main_price) {
                                dun_discount += MainPriceList.get(item.get_product_id()) * columnWidth - RowDunReal;
                            } else {
                                dun_discount += RowDun - RowDunReal;
                            }
                            tmpStr = StaticLib.formatNumber(RowDun);
                            for (int i = 0; i < 10 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            if (discount_items == 0) {
                                t2 += "=" + tmpStr;
                            } else {
                                t2 += "=" + tmpStr + "\n \u0425\u04E9\u043d\u0433\u04e9\u043b\u04e9\u043b\u0442 : " + StaticLib.formatNumber(discount_items);
                            }
                            padaanStr += "\n" + t2;
                            my_print.text(t2);
                            NiitDun += RowDun;
                            NiitDunReal += RowDunReal;
                            ic++;
                        }
                        if (item.get_bonus() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (hideBarcode)
                                t2 += ib + ")" + prow.get_name();
                            else
                                t2 += ib + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameFontSize; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameFontSize);
                            String tmpStr;
                            tmpStr = StaticLib.formatNumber(item.get_price());
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double columnWidth = item.get_bonus();
                            NiitToo += columnWidth;
                            tmpStr = StaticLib.formatNumber(columnWidth);
                            for (int i = 0; i < 4 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            for (int i = 0; i < 4 + chars_count2; i++) {
                                t2 += " ";
                            }
                            double RowDun = item.get_price() * columnWidth;
                            NiitBonus += RowDun;
                            NiitDun += RowDun;
                            tmpStr = StaticLib.formatNumber(RowDun);
                            for (int i = 0; i < 8 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "=" + tmpStr;
                            bonus_str += t2 + "\n";
                            ib++;
                        }
                    }

                    // written-off / returned items of this shop
                    for (ProductAmount item : dataRemAkt) {
                        if (item.get_amount() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (hideBarcode)
                                t2 += ic + ")" + prow.get_name();
                            else
                                t2 += ic + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameFontSize; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameFontSize);
                            String tmpStr;
                            tmpStr = StaticLib.formatNumber(item.get_price());
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double columnWidth = item.get_amount();
                            int box = inbox.get(item.get_product_id());

                            AktNiitToo += columnWidth;
                            if (showBox && box > 1) {
                                if (columnWidth / box >= 1) {
                                    // Unlike the detailed layout, written-off boxes here also
                                    // count toward AllBox.
                                    AllBox += Math.floor(columnWidth / box);
                                    tmpStr = StaticLib.formatNumber(Math.floor(columnWidth / box));
                                    tmpStr += "+" + StaticLib.formatNumber(columnWidth % box);
                                    tmpStr += "=" + StaticLib.formatNumber(columnWidth);
                                } else {
                                    tmpStr = StaticLib.formatNumber(columnWidth);
                                }
                            } else {
                                if (columnWidth / box >= 1)
                                    tmpStr = StaticLib.formatNumber(columnWidth) + " (" + (columnWidth / box) + ")Х";
                                else tmpStr = StaticLib.formatNumber(columnWidth);
                            }
                            for (int i = 0; i < 4 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            // In this section the rate shows whenever it is positive, regardless
                            // of show_dis and show_dis2. The price is always the item price, never
                            // the main price.
                            double discount = aDiscount + item.get_discount();
                            if (discount > 0) {
                                if (discount < discount_min) {
                                    discount_min = discount;
                                }
                                if (discount > discount_max) {
                                    discount_max = discount;
                                }
                                tmpStr = StaticLib.formatNumber(discount);
                                for (int i = 0; i < 3 - tmpStr.length(); i++)
                                    t2 += " ";
                                t2 += "%" + tmpStr;
                            } else {
                                for (int i = 0; i < 3 + chars_count2; i++) {
                                    t2 += " ";
                                }
                            }
                            double RowDun = item.get_price() * columnWidth;
                            double RowDunReal = item.get_price() * columnWidth * (100 - discount) / 100.0;
                            dun_discount += RowDun - RowDunReal;
                            tmpStr = StaticLib.formatNumber(RowDun);
                            for (int i = 0; i < 10 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "=" + tmpStr;

                            removed_str += t2 + "\n";
                            ic++;
                        }
                    }
                }
                String sizeDesc = "";

                // A length above 5 serves as "has rows". removeLastChar drops the trailing newline
                // that each collected row ends with.
                if (bonus_str.length() > 5) {
                    my_print.set_charType("B");
                    sizeDesc = "- - - УРАМШУУЛАЛ БАРАА - - -";
                    padaanStr += "\n" + sizeDesc;
                    my_print.text(sizeDesc);

                    my_print.set_charType("NORMAL");
                    sizeDesc = StaticLib.removeLastChar(bonus_str);
                    padaanStr += "\n" + sizeDesc;
                    my_print.text(sizeDesc);
                }
                // Written-off goods and their counts print only for "order" and "sell" actions,
                // though they are always collected and always count in dun_discount.
                if ((myAct.get_action().equals("order") || (myAct.get_action().equals("sell")))) {
                    if (removed_str.length() > 5) {
                        my_print.set_charType("B");
                        sizeDesc = "- - - АКТ/БУЦААЛТ БАРАА - - -";
                        padaanStr += "\n" + sizeDesc;
                        my_print.text(sizeDesc);

                        my_print.set_charType("NORMAL");
                        sizeDesc = StaticLib.removeLastChar(removed_str);
                        padaanStr += "\n" + sizeDesc;
                        my_print.text(sizeDesc);
                    }
                }
                // Without extra information a dashed separator prints instead, so this block
                // always prints.
                if (info_set.length() > 5) {
                    sizeDesc = "- - - Нэмэлт мэдээлэл - - -" + "\n";
                    sizeDesc += StaticLib.removeLastChar(info_set);
                } else {
                    sizeDesc = "- - - - - - - - - - - - - - - -";
                }
                if (sizeDesc.length() > 3) {

                    padaanStr += sizeDesc;
                    my_print.text(sizeDesc);
                }

                my_print.set_align("RIGHT");
                my_print.set_charType("B");
                if (AllBox > 0) {
                    sizeDesc = "Нийт хайрцаг: " + AllBox;
                    padaanStr += sizeDesc;
                    my_print.text(sizeDesc);
                }
                sizeDesc = getString(R.string.pad_total_products_lbl) + StaticLib.formatNumber(NiitToo);
                padaanStr += sizeDesc;
                my_print.text(sizeDesc);

                // This shop's "remove" and "orlogo" activity totals are taken off the payable
                // amount only when their sum exceeds 10. A sum of 10 or less leaves NiitDunReal
                // untouched.
                Double rAct = db.getMyActivityPrice(myAct.get_shop_id(), "remove");
                Double bAct = db.getMyActivityPrice(myAct.get_shop_id(), "orlogo");
                if (rAct + bAct > 10) {
                    NiitDunReal -= (rAct + bAct);
                }
                // The gross total prints only when it differs from the payable amount. That
                // happens after any discount, after any bonus row (bonus is counted in NiitDun
                // only) or after the deduction above. The comparison is exact on doubles.
                if (NiitDun > 0 && (NiitDunReal != NiitDun)) {
                    sizeDesc = getString(R.string.pad_total_amount_lbl) + StaticLib.formatNumber(NiitDun);
                    padaanStr += "\n" + sizeDesc;
                    my_print.text(sizeDesc);
                }
                if (dun_discount > 0) {
                    if (show_dis2) {
                        sizeDesc = getString(R.string.pad_total_discount_lbl2) + StaticLib.formatNumber(dun_discount);
                    } else {
                        sizeDesc = getString(R.string.pad_total_discount_lbl) + StaticLib.formatNumber(dun_discount);
                    }
                    padaanStr += "\n" + sizeDesc;
                    my_print.text(sizeDesc);
                }
                if (NiitBonus > 0) {
                    sizeDesc = getString(R.string.pad_total_bonus_lbl) + StaticLib.formatNumber(NiitBonus);
                    padaanStr += "\n" + sizeDesc;
                    my_print.text(sizeDesc);
                }
                if ((myAct.get_action().equals("order") || myAct.get_action().equals("sell"))) {
                    if (AktNiitToo > 0) {
                        sizeDesc = "Акт буцаалт тоо: " + StaticLib.formatNumber(AktNiitToo);
                        padaanStr += "\n" + sizeDesc;
                        my_print.text(sizeDesc);
                    }

                    // Each amount prints only above 10, the same threshold used for the deduction.
                    if (rAct > 10) {
                        sizeDesc = "Актлах дүн: " + StaticLib.formatNumber(rAct);
                        padaanStr += "\n" + sizeDesc;
                        my_print.text(sizeDesc);
                    }
                    if (bAct > 10) {
                        sizeDesc = "Буцаалт дүн: " + StaticLib.formatNumber(bAct);
                        padaanStr += "\n" + sizeDesc;
                        my_print.text(sizeDesc);
                    }
                }

                sizeDesc = getString(R.string.pad_total_pay_lbl) + StaticLib.formatNumber(NiitDunReal);
                padaanStr += "\n" + sizeDesc;
                my_print.text(sizeDesc);

                if (prev_score > 0) {
                    sizeDesc = getString(R.string.pad_your_score) + prev_score;
                    padaanStr += "\n" + sizeDesc;
                    my_print.text(sizeDesc);
                }
                my_print.set_charType("NORMAL");
                my_print.set_align("LEFT");

                if (act.get_comment().length() > 0) {
                    sizeDesc = getString(R.string.pad_foot_desc) + act.get_comment();
                    padaanStr += "\n" + sizeDesc;
                    my_print.text(sizeDesc);
                }
                sizeDesc = "\n" + getString(R.string.pad_foot_huleen_awsan);
                my_print.text(sizeDesc);
                // The signature prints only when the stored source is longer than 20 characters
                // and decodes to a bitmap. It sits between the received-by and handed-over lines
                // and goes out with the text job.
                if (act.get_usersign() != null) {

                    if (act.get_usersign().length() > 20) {
                        Bitmap mm = StaticLib.getBitmapbySource(act.get_usersign());
                        if (mm != null) {
                            my_print.set_align("CENTER");
                            my_print.image(mm, mm.getWidth(), mm.getHeight());
                            my_print.set_align("LEFT");
                            my_print.set_charType("NORMAL");
                        }
                    }

                }

                sizeDesc = "\n" + getString(R.string.pad_foot_huleelgen_ogson);
                my_print.text(sizeDesc);
                if (pad_foot.length() > 0) {
                    my_print.text("");
                    my_print.text(pad_foot);
                }
                // Blank lines advance the paper after the closing marker before cut().
                my_print.text("");
                my_print.text("   -- x--x--x--x --");
                my_print.text("");
                my_print.text("");
                my_print.text("");
                my_print.text("");
                my_print.cut();

                // Text, signature and cut are sent as one job. my_print is static and shared, so
                // clearing it keeps this receipt out of the next one.
                StaticLib.sendData(my_print.prepare());
                my_print.clearData();
            }

        // padaanStr is a plain-text copy of most printed lines and is only logged here.
        Log.d("hhh",padaanStr);

    }
}
