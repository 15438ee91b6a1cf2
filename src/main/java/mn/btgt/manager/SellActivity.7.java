package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.AdapterView;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;

public class SellActivity extends Activity implements AdapterView.OnItemSelectedListener
{

    ManagerDB db;

    static EscPosPrinter my_print;

    private MyActivity myAct;
    private Shop currentShop;

    private boolean show_Main_price;
    private HashMap<Integer,Double> MainPriceList;
    private boolean hideBarcode;
    private Integer printer_char_width;

    private boolean showBox;
    private String pad_company;
    private String pad_username;

    private int chars_size;
    private int prev_score;

    private boolean show_dis;

    HashMap<Integer,Integer> inbox;

    private boolean show_dis2;


    /**
     * Builds the receipt as plain text in the printer's column layout and shows it in a dialog as
     * a preview. The rows come from datas, the removed goods from the database, and the totals
     * from the fields set on the activity.
     */
    private void print_data_show(String company,MyActivity act,List<ProductAmount> datas)
    {
        Log.d("Test", "click show ---------------------------------------------------------------------->");
        String padaan = "";

        String s;

        // An empty company name falls back to pad_company for the dialog title.
        if(company.length() == 0) company = pad_company;

        String bz  = "";
        double NiitDun 		= 0.0;
        double NiitDunReal 	= 0.0;

        // With no rows, nothing is built and the dialog shows only its title and close button.
        if(datas.size() > 0)
        {
            // Type codes other than 0, 1, 2 and 30 leave the payment method blank.
            switch (act.get_type())
            {
                case 0:bz = "Бэлэн";break;
                case 1:bz = "Зээл";break;
                case 2:bz = "Данс";break;
                case 30:bz = "Бусад";break;
            }

            double NiitBonus	= 0.0;
            double dun_discount = 0.0;
            float NiitToo = 0;
            float AktNiitToo = 0;
            // The minimum starts at 100 and the maximum at 0, so the first shown percentage
            // replaces both.
            double discount_min = 100.0;
            double discount_max = 0.0;

            Double aDiscount = myAct.get_after_discount();

            s = getString(R.string.pad_worker_lbl) + pad_username;
            padaan += "\n" + s;

            // The header text is shown only when it is longer than one character.
            if(myAct.get_head().length() >1 )
            {
                s = myAct.get_head();
                padaan += "\n" + s;
            }

            if(currentShop != null)
            {
                String shopCode = "";
                if(! currentShop.get_code().isEmpty())
                {
                    // The shop code is prefixed only when it is longer than two characters.
                    if(currentShop.get_code().length() >2) shopCode = currentShop.get_code() + ":";
                }

                s = getString(R.string.pad_contact_lbl);
                s +=  shopCode + act.get_shop_name();
                if(! currentShop.get_company().isEmpty()) s = s + "\n"+ getString(R.string.pad_company_name);
                if(! currentShop.get_noatus_rd().isEmpty()) s = s + "\n"+ getString(R.string.pad_company_rd)+ currentShop.get_noatus_rd();
                padaan += "\n" + s;
            }

            s  = getString(R.string.pad_paymet_method_lbl) + bz;
            padaan += "\n" + s;

            // The bill number is printed only for order ids above 10000.
            if(act.get_order_id() > 10000)
            {
                s = getString(R.string.pad_bill_no) + act.get_order_id() + "\n";
            }
            else
                s = "";

            s = s + getString(R.string.act_date_lbl) + StaticLib.longToStrDateTime(act.get_moddate());
            padaan += "\n" + s;

            double RowSum,RowSumReal;
            List<ProductAmount> dataRemAkt;
            Product prow;
            s = "";
            // The setting "print_code" equal to "1" prints the barcode before each name. Any other
            // value prints the key.
            String print_codeFld = (db.getSetting("print_code").equals("1"))? "barcode":"key";
            // Read once, before either layout, so both layouts list the same removed rows.
            dataRemAkt = db.getProductAmountDataRemAkt(act.get_shop_id());
            String ss ="",sss,spaceTitle;
            String info_set = "";
            String bonus_str = "";
            String removed_str = "";
            // sold items and removed items share one running number
            int ic = 1;
            int ib = 1;
            // Printers wider than 60 characters use the code80 layout with nameX 23 and spaceX 0.
            // All others use the code55 layout with nameX 32 and spaceX 2.
            if(printer_char_width > 60 )
            {
                int space;
                int nameX 	= 23;
                int spaceX 	= 0;

                if(hideBarcode )
                    s = getString(R.string.pad_head_label_no_code80);
                else
                    s = getString(R.string.pad_head_label_code80);

                s = s + "\n- - - - - - - - - - - - - - - - - - - - - - -";
                padaan += "\n" + s;

                for (ProductAmount item : datas)
                {
                    // A row with a zero or negative amount prints no sold line, but its bonus may
                    // still print below.
                    if(item.get_amount() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 1",prow.toString());

                        // A description starting with "***" is copied, markers removed, into the
                        // extra-information section. replace strips every "***", not only the
                        // leading one.
                        if(prow.get_desc().startsWith("***"))
                            info_set += prow.get_desc().replace("***","") +"\n- - - - - - - - - - - - - - - - - - - - - - -";

                        if(hideBarcode)
                            s += new StringBuilder().append(ic).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ic).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        // Pad the "n)code:name" text to nameX and then cut it to exactly nameX, so
                        // long names are truncated and short ones are filled out. With nameX = 23,
                        // "1)A:Milk" becomes 23 characters. The newline puts the price, quantity
                        // and sum on the next line.
                        s = s.substring(0,nameX) + "\n";

                        // When show_Main_price is set, MainPriceList must hold every product id in
                        // datas. A missing entry gives null to the formatter and to the arithmetic
                        // below.
                        if(show_Main_price)
                            sss = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                        else
                            sss = StaticLib.formatNumber(item.get_price());

                        // Right-aligns the price in a fixed field. A value longer than the field
                        // adds no spaces and is never cut, so the columns after it shift right.
                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =(double)item.get_amount();
                        // Every product id in datas needs an entry in inbox. A missing key gives
                        // null, and unboxing it to int throws.
                        int boxn = inbox.get(item.get_product_id());
                        NiitToo += am;

                        // The box breakdown appears only when at least one full box fits. boxn > 1
                        // also keeps single-unit products and zero out of the division. For
                        // example, am = 25 and boxn = 12 print "2+1=25".
                        if(showBox && boxn > 1 && am/boxn >= 1 )
                        {
                            // full boxes + remainder = total
                            sss = StaticLib.formatNumber(Math.floor(am/boxn));
                            sss += "+" + StaticLib.formatNumber((am % boxn));
                            sss += "=" + StaticLib.formatNumber(am);
                        }
                        else sss = StaticLib.formatNumber(item.get_amount());

                        for(space=0;space<spaceX+4-sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        // The order-level percentage and the item's own percentage are added
                        // together. For example, price 1000, am 3 and dd 10 give RowSum 3000,
                        // RowSumReal 2700, and 300 added to dun_discount.
                        double dd = aDiscount + item.get_discount();
                        double ddShow = dd;

                        if(show_Main_price && item.get_discount() == 0)
                        {
                            // When a main price list is shown and the item has no discount of its
                            // own, the displayed percentage is the gap to the main price. For
                            // example, price 900 against main 1000 shows 10. This value is only
                            // printed and never enters RowSumReal.
                            ddShow = (1-item.get_price()/MainPriceList.get(item.get_product_id())) * 100;
                        }

                        // show_dis2 takes precedence over show_dis. It prints the money value of
                        // the item's own discount only, without aDiscount: 3 × 1000 / 100 × 10
                        // prints " -300". discount_min and discount_max are not updated in this
                        // branch.
                        if(ddShow > 0 && show_dis2)
                        {
                            double dd2 = (item.get_amount()*item.get_price())/100;
                            dd2 = dd2 * item.get_discount();
                            String banner = " -" +StaticLib.formatNumber(dd2);
                            s += banner;
                        }
                        else if(ddShow > 0 && show_dis)
                        {
                            if( ddShow < discount_min) discount_min = ddShow;
                            if( ddShow > discount_max) discount_max = ddShow;

                            sss = StaticLib.formatNumber(ddShow);
                            for(space=0;space<3-sss.length();space++) s=s + " ";

                            s += "%"+ sss;
                        }
                        else
                            for(space=0;space<spaceX+3;space++) s=s + " ";

                        RowSum =  item.get_price() * am;
                        RowSumReal = (RowSum * (100-dd))/100 ;

                        // With main prices shown, the discount total is measured from the
                        // main-list value, am × main price, down to the net row sum. So it also
                        // includes the gap between the main price and the selling price.
                        if(show_Main_price)
                            dun_discount += ((MainPriceList.get(item.get_product_id())* am) - RowSumReal);
                        else
                            dun_discount += (RowSum - RowSumReal);

                        sss = StaticLib.formatNumber(RowSum);
                        for(space=0;space<10-sss.length();space++) s=s + " ";
                        s += "=" + sss;

                        padaan += "\n" + s;

                        s = "";
                        // NiitDun collects gross sums of sold and bonus rows. NiitDunReal collects
                        // only the net sums of sold rows, so bonus goods never reach the payable
                        // total.
                        NiitDun 	+= RowSum;
                        NiitDunReal+= RowSumReal;
                        ic++;
                    }

                    // A line can carry bonus goods with or without a sold amount. Bonus rows get
                    // their own counter ib and go into bonus_str, which is printed as a separate
                    // section after all sold rows.
                    if(item.get_bonus() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        if(hideBarcode)
                            s += new StringBuilder().append(ib).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ib).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX);

                        sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =(double)item.get_bonus();

                        NiitToo  += am;

                        sss = StaticLib.formatNumber(am);

                        for(space=0;space<spaceX+4 - sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        for(space=0;space<spaceX+4;space++)
                            s=s + " ";

                        RowSum =  item.get_price() * am;
                        // Bonus is valued at the item price and adds to gross and bonus totals,
                        // but not to NiitDunReal.
                        NiitBonus += RowSum;
                        NiitDun += RowSum;

                        sss = StaticLib.formatNumber(RowSum);

                        for(space=0;space<9-sss.length();space++) s=s + " ";
                        s += "=" + sss;
                        bonus_str += s + "\n";
                        s = "";
                        ib++;
                    }

                } // for

                // Returned or removed goods for the shop come from the database, not from datas.
                // They add only to AktNiitToo and dun_discount, never to NiitDun or NiitDunReal.
                for (ProductAmount item : dataRemAkt)
                {
                    if(item.get_amount() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 2",prow.toString());
                        if(hideBarcode)
                            s += new StringBuilder().append(ic).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ic).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =(double)item.get_amount();
                        int boxn = inbox.get(item.get_product_id());
                        AktNiitToo += am;

                        if(showBox && boxn > 1 && am/boxn >= 1 )
                        {
                            // full boxes + remainder = total
                            sss = StaticLib.formatNumber(Math.floor(am/boxn));
                            sss += "+" + StaticLib.formatNumber((am % boxn));
                            sss += "=" + StaticLib.formatNumber(am);
                        }
                        else sss = StaticLib.formatNumber(item.get_amount());

                        for(space=0;space<spaceX+4-sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        double dd = aDiscount + item.get_discount();

                        if(dd > 0 && show_dis)
                        {
                            if( dd < discount_min) discount_min = dd;
                            if( dd > discount_max) discount_max = dd;

                            sss = StaticLib.formatNumber(dd);
                            for(space=0;space<3-sss.length();space++) s=s + " ";

                            s += "%"+ sss;
                        }
                        else
                            for(space=0;space<spaceX+3;space++) s=s + " ";

                        RowSum =  item.get_price() * am;
                        RowSumReal = (RowSum * (100-dd))/100 ;

                        // Removed items' discount is still counted in the overall discount total.
                        dun_discount += (RowSum - RowSumReal);

                        sss = StaticLib.formatNumber(RowSum);
                        for(space=0;space<10-sss.length();space++) s=s + " ";
                        s += "=" + sss;

                        removed_str += s + "\n";

                        s = "";
                        ic++;
                    }
                } // for

            } //if(printer_char_width > 60 )
            else
            {
                int space;
                int nameX = 32;
                int spaceX = 2;

                if(!hideBarcode )
                    ss = getString(R.string.pad_head_label_code55);
                else
                    ss = getString(R.string.pad_head_label_no_code55);

                s = "\n- - - - - - - - - - - - - - - -";
                padaan += "\n" + s;

                for (ProductAmount item : datas)
                {
                    if(item.get_amount() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 3",prow.toString());
                        if(prow.get_desc().startsWith("***"))
                            info_set += prow.get_desc().replace("***","") +"\n- - - - - - - - - - - - - - - -";

                        if(hideBarcode)
                            s += new StringBuilder().append(ic).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ic).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        if(show_Main_price)
                            sss = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                        else
                            sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+3-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =(double)item.get_amount();
                        int boxn = inbox.get(item.get_product_id());
                        NiitToo += am;

                        if(showBox && boxn > 1 && am/boxn >= 1 )
                        {
                            // full boxes (remainder) = total
                            sss = StaticLib.formatNumber(Math.floor(am/boxn));
                            // The narrow layout writes the remainder in brackets: 25 units in
                            // boxes of 12 print "2(1)X=25".
                            sss += "(" + StaticLib.formatNumber((am % boxn)) + ")X";
                            sss += "=" + StaticLib.formatNumber(am);
                        }
                        else sss = StaticLib.formatNumber(item.get_amount());

                        for(space=0;space<spaceX+3-sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        double dd = aDiscount + item.get_discount();
                        double ddShow = dd;

                        if(show_Main_price && item.get_discount() == 0)
                        {
                            ddShow = (1-item.get_price()/MainPriceList.get(item.get_product_id())) * 100;
                        }

                        if(ddShow > 0 && show_dis2)
                        {
                            double dd2 = (item.get_amount()*item.get_price())/100;
                            dd2 = dd2 * item.get_discount();
                            String banner = " --" +StaticLib.formatNumber(dd2);
                            s += banner;
                        }
                        else if(ddShow > 0 && show_dis)
                        {
                            if( ddShow < discount_min) discount_min = ddShow;
                            if( ddShow > discount_max) discount_max = ddShow;

                            sss = "%"+ StaticLib.formatNumber(ddShow);
                            for(space=0;space<spaceX+4-sss.length();space++) s=s + " ";

                            s += sss;
                        }
                        else
                            for(space=0;space<spaceX+2;space++) s=s + " ";

                        RowSum =  item.get_price() * am;
                        RowSumReal = (RowSum * (100-dd))/100 ;

                        if(show_Main_price)
                            dun_discount += ((MainPriceList.get(item.get_product_id())* am) - RowSumReal);
                        else
                            dun_discount += (RowSum - RowSumReal);

                        sss = StaticLib.formatNumber(RowSum);
                        for(space=0;space<8-sss.length();space++) s=s + " ";
                        s += "=" + sss;

                        padaan += "\n" + s;

                        s = "";
                        NiitDun 	+= RowSum;
                        NiitDunReal+= RowSumReal;
                        ic++;
                    }

                    if(item.get_bonus() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 4",prow.toString());
                        if(hideBarcode)
                            s += new StringBuilder().append(ib).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ib).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =(double)item.get_bonus();

                        NiitToo  += am;

                        sss = StaticLib.formatNumber(am);

                        for(space=0;space<spaceX+4 - sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        for(space=0;space<spaceX+4 ;space++)
                            s=s + " ";

                        RowSum =  item.get_price() * am;
                        NiitBonus += RowSum;
                        NiitDun += RowSum;

                        sss = StaticLib.formatNumber(RowSum);

                        for(space=0;space<10-sss.length();space++) s=s + " ";
                        s += "=" + sss;
                        bonus_str += s + "\n";
                        s = "";
                        ib++;
                    }

                } // for

                for (ProductAmount item : dataRemAkt)
                {
                    if(item.get_amount() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 5",prow.toString());
                        if(hideBarcode)
                            s += new StringBuilder().append(ic).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ic).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =(double)item.get_amount();
                        int boxn = inbox.get(item.get_product_id());
                        AktNiitToo += am;

                        if(showBox && boxn > 1 && am/boxn >= 1 )
                        {
                            // full boxes + remainder = total
                            sss = StaticLib.formatNumber(Math.floor(am/boxn));
                            sss += "+" + StaticLib.formatNumber((am % boxn));
                            sss += "=" + StaticLib.formatNumber(am);
                        }
                        else sss = StaticLib.formatNumber(item.get_amount());

                        for(space=0;space<spaceX+4-sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        double dd = aDiscount + item.get_discount();

                        if(show_Main_price && item.get_discount() == 0)
                        {
                            double ddShow = (1-item.get_price()/MainPriceList.get(item.get_product_id())) * 100;
                        }

                        // In this layout, removed items show their percentage whenever dd > 0,
                        // whatever show_dis is.
                        if(dd > 0)
                        {
                            if( dd < discount_min) discount_min = dd;
                            if( dd > discount_max) discount_max = dd;

                            sss = StaticLib.formatNumber(dd);
                            for(space=0;space<3-sss.length();space++) s=s + " ";

                            s += "%"+ sss;
                        }
                        else
                            for(space=0;space<spaceX+3;space++) s=s + " ";

                        RowSum =  item.get_price() * am;
                        RowSumReal = (RowSum * (100-dd))/100 ;

                        dun_discount += (RowSum - RowSumReal);

                        sss = StaticLib.formatNumber(RowSum);
                        for(space=0;space<10-sss.length();space++) s=s + " ";
                        s += "=" + sss;

                        removed_str += s + "\n";

                        s = "";
                        ic++;
                    }
                } // for
            }
            // Each optional section is printed only when its buffer is longer than 5 characters,
            // which a single row always exceeds. removeLastChar takes off the newline after the
            // last row.
            if(bonus_str.length() > 5)
            {
                spaceTitle = "- - - УРАМШУУЛАЛ БАРАА - - -";
                s = spaceTitle;
                padaan += "\n" + s;

                s = StaticLib.removeLastChar(bonus_str);
                padaan += "\n" + s;
            }
            // Returned and removed goods are listed only for "order" and "sell" actions, although
            // their discount is already in dun_discount.
            if( (myAct.get_action().equals("order") || myAct.get_action().equals("sell")) && removed_str.length() > 5)
            {
                spaceTitle = "- - - АКТ/БУЦААЛТ БАРАА - - -";
                s = spaceTitle;
                padaan += "\n" + s;

                s = StaticLib.removeLastChar(removed_str);
                padaan += "\n" + s;
            }
            if(info_set.length() > 5)
            {
                s = "- - - Нэмэлт мэдээлэл - - -\n"+
                        StaticLib.removeLastChar(info_set);
                padaan += "\n" + s;
            }
            s = getString(R.string.pad_total_products_lbl) + StaticLib.formatNumber(NiitToo);
            padaan += "\n" + s;

            // The shop's "remove" and "orlogo" activity totals reduce the payable amount only when
            // their sum exceeds 10. With rAct = 500 and bAct = 0, 500 is taken off NiitDunReal.
            Double rAct = db.getMyActivityPrice(myAct.get_shop_id(),"remove");
            Double bAct = db.getMyActivityPrice(myAct.get_shop_id(),"orlogo");
            if(rAct+bAct > 10 ) NiitDunReal -= rAct+bAct;

            // The gross total is printed only when it differs from the payable total, so a receipt
            // with no discount, bonus or deduction shows a single total.
            if(NiitDun > 0 && NiitDunReal != NiitDun)
            {
                s = getString(R.string.pad_total_amount_lbl) + StaticLib.formatNumber(NiitDun);
                padaan += "\n" + s;
            }

            if(dun_discount > 0 )
            {
                if(show_dis2)s =  getString(R.string.pad_total_discount_lbl2)+ StaticLib.formatNumber(dun_discount);
                else s = getString(R.string.pad_total_discount_lbl)+ StaticLib.formatNumber(dun_discount);
                padaan += "\n" + s;
            }

            if(NiitBonus > 0)
            {
                s = getString(R.string.pad_total_bonus_lbl) + StaticLib.formatNumber(NiitBonus);
                padaan += "\n" + s;
            }

            if(myAct.get_action().equals("order") || myAct.get_action().equals("sell"))
            {
                if(AktNiitToo > 0 )
                {
                    ss = "Акт буцаалт тоо: " + StaticLib.formatNumber(AktNiitToo);
                    padaan += "\n" + ss;
                }

                // Each deduction is listed on its own only above 10, the same threshold used for
                // the payable adjustment.
                if(rAct > 10 )
                {
                    ss = "Актлах дүн: " + StaticLib.formatNumber(rAct);
                    padaan += "\n" + ss;
                }

                if(bAct > 10 )
                {
                    ss = "Буцаалт дүн: " + StaticLib.formatNumber(bAct);
                    padaan += "\n" + ss;
                }
            }

            s = getString(R.string.pad_total_pay_lbl) + StaticLib.formatNumber(NiitDunReal);
            padaan += "\n" + s;

            // A previous score is shown only when it is positive.
            if(prev_score > 0)
            {
                s = getString(R.string.pad_your_score) + String.valueOf(prev_score);
                padaan += "\n" + s;
            }

            my_print.set_charType("NORMAL");
            my_print.set_align("LEFT");
            if(act.get_comment().length() > 0)
            {
                s =  getString(R.string.pad_foot_desc) + act.get_comment();
                padaan += "\n" + s;
            }
        }

        Log.d("hhh",padaan);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pad_dlg_title) + company)
                .setMessage(padaan)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.printer)
                .show();

    }


}
