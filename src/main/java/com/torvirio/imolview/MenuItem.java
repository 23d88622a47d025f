/*
 * Builds and queries a menu tree whose nodes are plain items, switches, sliders, separators and
 * submenus. Submenus made by addMenu hold a back item with a null title at index 0, while flat
 * menus hold only their children. Lookups by title or by identity return an index, using the list
 * size to mean not found, and the addMenu overloads use that to place a submenu after a match or
 * at the end. An item runs by invoking its callback on the activity instance with itself as
 * argument, so the callback reads settings such as userData from the item.
 */
package com.torvirio.imolview;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

class MenuItem {
    public enum Type{
        ITEM,SWITCH,FLATMENU,SEPARATOR,SLIDER
    }
    /**
     * Slider state: val lies in [min, max] and maps to a 0-100 progress.
     */
    float val,min,max;
    String title    = null;
    int imageResId  = -1;
    int imageResIdOn  = -1;
    /**
     * Called with the item as its only argument; null means running the item does nothing.
     */
    Method func     = null;
    Object userData = null;
    MenuItem parent = null;
    /**
     * Non-null only for menus; the add, find and delete methods need it.
     */
    ArrayList<MenuItem> items = null;
    boolean checked=false;
    boolean selected=false; //used for switch
    /**
     * When set, checkedItem reports nothing.
     */
    boolean allowMultiCheck=false;
    boolean closeAfterRun = true;
    boolean showRunProgress = false;
    boolean visible=true;
    Type type = Type.ITEM;

    /**
     * Only valid on a node whose items list exists. userData is stored for the callback.
     */
    MenuItem addItem(String text,int imgRes,int imgResOn, Method callBack, Object userData) {
        MenuItem i=new MenuItem();
        i.title =text;
        i.imageResId=imgRes;
        i.imageResIdOn =imgResOn;
        i.userData=userData;
        i.func = callBack;
        i.parent=this;

        items.add(i);
        return i;
    }

    /**
     * Command items route through the menuRunCommands selector, with the command text as userData.
     */
    MenuItem addItem(String text, String icmCommands) {
        return addItem(text, icmCommands, false);
    }

    MenuItem addItem(String text, String icmCommands, boolean showRunProgress) {
        MenuItem i=addItem(text,-1,icmCommands);
        i.showRunProgress = showRunProgress;
        return i;
    }

    MenuItem addItem(String text, int imgRes, String icmCommands) {
        return addItem(text,imgRes,-1, iMolviewActivity.getMenuSelector("menuRunCommands"),icmCommands);
    }

    /**
     * The given callback replaces menuRunCommands, leaving userData null.
     */
    MenuItem addItem(String text, Method callBack){
        MenuItem i = addItem( text, -1, (String)null );
        i.func=callBack;
        return i;
    }

    MenuItem addSwitch(String text, boolean isOn, Method callBack){
        MenuItem i = addItem(text, callBack);
        i.selected=isOn;
        i.type= Type.SWITCH;
        return i;
    }

    MenuItem addSwitch(String text, boolean isOn, String icmCommands){
        MenuItem i = addItem(text, icmCommands);
        i.selected=isOn;
        i.type= Type.SWITCH;
        return i;
    }

    MenuItem addSlider(String text, float val, float min, float max, Method callBack) {
        return addSlider(text, val, min, max, callBack, null);
    }

    MenuItem addSlider(String text, float val, float min, float max, Method callBack, Object o){
        MenuItem i = addItem(text, callBack);
        i.val=val;
        i.userData=o;
        i.min=min;
        i.max=max;
        i.type= Type.SLIDER;
        return i;
    }

    void setChecked(boolean checked){
        this.checked=checked;
        if(checked)this.imageResId =R.drawable.pm_check;
        else this.imageResId=-1;
    }

    /**
     * Maps val linearly to 0-100, truncating: val 0.5 in [0,2] gives 25. Non-sliders give 0.
     */
    int getProgress(){
        if( type  != Type.SLIDER ) return 0;
        return (int)( 100.0f * ((val-min)/(max-min)) );
    }
    /**
     * Inverse of getProgress: 25 in [0,2] gives 0.5; non-sliders ignore the call.
     */
    void setFromProgress(int progress){
        if( type  == Type.SLIDER ){
            val= min + (max-min)* ((float) progress/100.0f);
        }
    }

    /**
     * Returns the first index with that title, or items.size() when it is absent or title is null.
     */
    int findByTitle(String title){
        int n=0;
        if( title != null ) {
            for(MenuItem i: items ) {
                if( i.title != null && i.title.equals(title) ) return n;
                n++;
            }
        }
        n=items.size();
        return n;
    }

    /**
     * Same sentinel as findByTitle, but matches by identity.
     */
    int findByItem(MenuItem item){
        int n=0;
        if( item != null ) {
            for(MenuItem i: items ) {
                if( i == item ) return n;
                n++;
            }
        }
        n=items.size();
        return n;
    }

    MenuItem itemByTitle(String title){
        int n=findByTitle(title);
        if(n<items.size()) return items.get(n);
        return null;
    }

    MenuItem addMenu(String title){
        return addMenu(title, items.size());
    }
    /**
     * Not found gives size, and size+1 is capped back to size, so the submenu is appended;
     * otherwise it goes just after the match.
     */
    MenuItem addMenu(String title, MenuItem after){
        return addMenu(title, Math.min(findByItem(after)+1, items.size()));
    }
    MenuItem addMenu(String title, String after){
        return addMenu(title, Math.min(findByTitle(after)+1, items.size()));
    }
    /**
     * The back item's parent is this menu, the one holding the new submenu, and its null title
     * marks it for isBackItem.
     */
    MenuItem addMenu(String title, int pos){
        MenuItem i=new MenuItem();
        i.title=title;
        i.parent=this;
        i.items = new ArrayList<MenuItem>();
        i.imageResId=R.drawable.pm_submenuopen;

        items.add(pos, i);

        MenuItem back=new MenuItem();
        back.parent=this;
        i.items.add(back);

        return i;
    }
    MenuItem addFlatMenu(String title){
        MenuItem i=new MenuItem();
        i.title=title;
        i.parent=this;
        i.items = new ArrayList<MenuItem>();
        i.type= Type.FLATMENU;
        items.add(i);
        return i;
    }

    /**
     * Values are split on "/", each becoming an item whose userData is its 0-based index, and the
     * item at the current index is checked: "Low/Medium/High" with current 1 checks Medium. The
     * back item sits at list index 0, so list positions run one ahead of userData.
     */
    MenuItem addMenuForPreference(String menuName, String preferenceName){
        String[] values=iMolviewActivity.getPreferenceValues(preferenceName).split( "/" );
        int current=iMolviewActivity.getPreferenceCurrent(preferenceName);
        MenuItem i, item, checked=null;
        int n=0;

        i=addMenu(menuName);
        i.userData=preferenceName;
        for(String value:values) {
            item=i.addItem(value, iMolviewActivity.getMenuSelector("menuSetPreference"));
            item.userData=n;
            if (n==current) checked=item;
            n++;
        }
        // If no index matches, every item ends unchecked.
        i.setChecked(checked);

        return i;
    }

    void addSeparator(){
        MenuItem i=new MenuItem();
        i.type= Type.SEPARATOR;
        items.add(i);
    }

    void deleteItem(String itemName){
        int pos=findByTitle(itemName);
        if(pos<items.size()) items.remove(pos);
    }

    /**
     * Checks only the given item and clears the rest, the back item included.
     */
    void setChecked(MenuItem item){
        for(MenuItem i: items){
            if(i.equals(item)) {i.imageResId=R.drawable.pm_check;i.checked=true;}
            else {i.imageResId=-1;i.checked=false;}
        }
    }

    /**
     * Separators also have a null title, so this is true for them too.
     */
    boolean isBackItem(){
        return title==null;
    }

    void clear(){
        if(items!=null){
            MenuItem backItem=null;
            // Index 0 holds the back item of a submenu. A root menu, which has no parent, and a
            // flat menu, which has no back item, are emptied completely.
            if(parent!=null && type!=Type.FLATMENU) backItem=items.get(0);
            items.clear();
            if(backItem!=null) items.add(backItem);
        }
    }

    /**
     * Returns the first checked child, or null for non-menus and multi-check menus.
     */
    MenuItem checkedItem(){
        if(items==null || allowMultiCheck) return null;
        for(MenuItem i: items){
            if(i.checked) return i;
        }
        return null;
    }

    /**
     * Any exception from the call, including one thrown inside the callback, is logged and
     * reported as false.
     */
    boolean runSelector() {
        boolean bSuccess=false;
        if(func!=null){
            try {
                func.invoke(iMolviewActivity.instance, this);
                bSuccess=true;
            }catch(Exception e){
                Log.e("imolview", "cannot call method:" + func + " " + e.toString());
            }
        }
        return bSuccess;
    }

}
