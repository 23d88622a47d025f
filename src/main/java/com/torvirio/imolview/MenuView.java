/*
 * A ListView that shows one level of a tree of MenuItem nodes at a time: `current` is the node
 * whose children are listed, and buildMenu wraps its visible children in a MenuAdapter. Tapping a
 * row opens its submenu, runs its function or goes back to the parent level, and then redraws the
 * list. updateDisplayItems copies state from iMolviewActivity and iMolviewRenderer into the flags
 * of the stored items. It then rebuilds the Filter Selection submenu and redraws. MenuAdapter
 * builds one row per item, using a checkbox, a slider, a row of image buttons or an image
 * depending on the item type.
 */
package com.torvirio.imolview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

class MenuView	extends ListView
{

	/**
	 * root is the top of the tree and is created in the constructor; current is the node whose
	 * children are on screen.
	 */
	MenuItem	root, current, documents, tools;
	MenuItem	mColorItem;
	MenuItem	mFullScreenItem;
	/**
	 * updateDisplayItems dereferences the rocking, map, stereo, contour and hbond items without
	 * null checks, so they must be assigned before it is first called.
	 */
	MenuItem	mRockingItem;
	MenuItem	mDsMapItem;
	MenuItem	mContourItem;
	MenuItem	mStereoItem;
	MenuItem	mHbondItem;
	
	/**
	 * When true, the next buildSelectionMenu only refreshes the check marks of the existing Filter
	 * Selection items instead of rebuilding them, and then clears this flag.
	 */
	boolean		skipBuildSelectionMenu;
	int			screenWidth;

	/**
	 * Maps a display-mask bit pattern to the item whose selected flag mirrors it.
	 */
	TreeMap<Integer, MenuItem> mDisplayItems;
	
	
	/**
	 * displayWidth only seeds screenWidth; resetLayoutParams replaces it with the real display
	 * width right away.
	 */
	public MenuView(Context context, float displayWidth)
	{
		super(context);
		
		root = current = null;
		documents = null;
		tools = null; 
		mColorItem = null;
		mFullScreenItem = null;
		mRockingItem = null;
		mDsMapItem = null;
		mContourItem = null;
		mStereoItem = null;
		mHbondItem = null;
		skipBuildSelectionMenu = false;

		root = new MenuItem();
		current = root;
		root.items = new ArrayList<MenuItem>();
		root.title = "Main Menu";
		screenWidth = (int)displayWidth;
		
		mDisplayItems = new TreeMap<Integer, MenuItem>();
		// Reads iMolviewActivity.instance, mToolBar and mMenuButton, so these must exist before a
		// MenuView is constructed.
		resetLayoutParams();

		setBackgroundColor(Color.LTGRAY);
		setCacheColorHint(Color.TRANSPARENT);
		
		this.setOnItemClickListener(new OnItemClickListener() { 

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// Checks run in order: children first, then a function, then the back item, so an
				// item that has both children and a function opens as a submenu.
				MenuItem item = ((MenuItem)getItemAtPosition(position));
				Log.v("imolview", "itemClick"+item.toString());
				if (item.items != null) {
					current = item;
					buildMenu();
				} else if (item.func != null ) {
					item.runSelector();
					if (item.closeAfterRun)
						iMolviewActivity.mMenu.setVisibility(View.INVISIBLE);
					// A level with a checked item acts as a one-of-many group, so the tapped item
					// takes the check and the list is redrawn to move the mark.
					if (current.checkedItem() != null) {
						current.setChecked(item);
						buildMenu();
					}
				} else if (item.isBackItem()) {
					current = item.parent;
					buildMenu();
				}
			}

	        });
		setVisibility(View.INVISIBLE);
	}
	
	void updateDisplayItems()
	{
		// An item is selected when any bit of its key is set in the mask, e.g. key 4 with mask 6
		// gives 6&4=4, so it is selected.
		int dm = iMolviewRenderer.getDisplayMask();
		for(Map.Entry<Integer, MenuItem> e : mDisplayItems.entrySet() )
		{
			  e.getValue().selected = (dm & e.getKey()) != 0;
		}
		
		// The title reads "Color Background" when there are no graph objects and "Color Selection"
		// otherwise.
		if( mColorItem != null )
			mColorItem.title = String.format("Color %s", (iMolviewActivity.nofAsGraph() == 0) ? "Background" : "Selection"); 
		
		mRockingItem.checked = iMolviewActivity.isRockingOn();
		mDsMapItem.visible = iMolviewActivity.nofMap() > 0;
		mStereoItem.checked = iMolviewActivity.isStereo();
		
		boolean active = iMolviewActivity.nofAsGraph() > 0;
		mContourItem.visible = false;
		mContourItem.selected = false;
		// The graphic name is "g_m_" plus the first object. It counts as selected only when the
		// contourIsOn macro returns true, the graphic's type is T_VAGROB and its gfmask is
		// nonzero.
		if( iMolviewActivity.nofMap() > 0 && active )
		{
			String gname = String.format("g_m_%s", iMolviewActivity.getObjects()[0]);
			Object res = iMolviewActivity.runIcmMacro("contourIsOn", new String[]{gname});
			mContourItem.selected = res.equals(true) &&  
					(iMolviewActivity.fnimna(gname) == iMolviewActivity.E_IMWDTY.T_VAGROB.getOrdinal()) && iMolviewActivity.gfmask(gname) != 0;
			mContourItem.visible = true;
		}
		else if( iMolviewActivity.getObjects().length > 0)
		{
			String gname = String.format("g_m_%s", iMolviewActivity.getObjects()[0]);
			// With no active map graph, the contour item is shown only when that graphic already
			// exists with type T_VAGROB.
			if( iMolviewActivity.fnimna(gname) == iMolviewActivity.E_IMWDTY.T_VAGROB.getOrdinal() )
			{
				mContourItem.selected = iMolviewActivity.gfmask(gname) != 0;
				mContourItem.visible = true;
			}
		}
		
		mHbondItem.selected = iMolviewActivity.gfmask("hbondpairs") != 0;
		// The selection submenu is updated before buildMenu so that the redraw shows it.
		buildSelectionMenu();
		buildMenu();
	}
	
	void updateSelectionMenu()
	{
		S_FILTER_CATEGORY li[] = iMolviewActivity.filterSelection(false);
		MenuItem selMenu;
		// The menu is looked up by title, so nothing is updated if Filter Selection has not been
		// built.
		selMenu = iMolviewActivity.mMenu.root.itemByTitle("Filter Selection");
		if( selMenu != null )
		{
			for( S_FILTER_CATEGORY f : li )
			{
				MenuItem subm = selMenu.itemByTitle(f.name);
				if( subm != null )
				{
					// all_ms ORs the states of the found entries, so "All" is checked if any entry
					// is selected, e.g. states 0, 2, 0 give 2, which is checked.
					int all_ms = 0;
					for( S_FILTER_ITEM fi : f.list )
					{
						MenuItem i = subm.itemByTitle(fi.name);
						if(i!=null)
						{
							i.setChecked(fi.ms != 0);
							all_ms |= fi.ms;
						}
					}
					MenuItem all = subm.itemByTitle("All");
					if(all != null)
						all.setChecked(all_ms != 0);
				}
			}
		}
	}
	
	void buildSelectionMenu()
	{
		if( skipBuildSelectionMenu ) {
			updateSelectionMenu();
			skipBuildSelectionMenu = false;
		} else {
			S_FILTER_CATEGORY li[] = iMolviewActivity.filterSelection(true);
			MenuItem selMenu, m;
			// The old submenu is removed first so that repeated calls do not stack copies.
			iMolviewActivity.mMenu.root.deleteItem("Filter Selection");
			
			selMenu = null;
			Method meth = iMolviewActivity.getMenuSelector("menuToggleSelection");
			for( S_FILTER_CATEGORY f : li )
			{
				// Categories with a single entry get no submenu, and Filter Selection is created
				// only once a category has two or more entries.
				if( f.list.length > 1 )
				{
					if( selMenu == null )
						selMenu = iMolviewActivity.mMenu.root.addMenu("Filter Selection", iMolviewActivity.mMenu.mColorItem);
					m = selMenu.addMenu(f.name);
					m.allowMultiCheck = true;
					// An "All" entry is added only for categories with more than five entries,
					// e.g. six.
					if( f.list.length > 5 ) {
						MenuItem ii = m.addItem("All", meth);
						// Every entry starts checked and carries the category type in userData.
						// closeAfterRun is false so the menu stays open while toggling.
						ii.setChecked(true); ii.closeAfterRun = false; ii.userData = f.ty;
					}
					for( S_FILTER_ITEM i : f.list )
					{
						MenuItem ii = m.addItem(i.name, meth);
						ii.setChecked(true);  ii.closeAfterRun = false; ii.userData = f.ty;
					}
				}
			}
		}
	}
	
	/**
	 * On phones the menu spans the width. On tablets it is at least 500px or half the screen wide
	 * and pushed to the right edge by its left margin: a 1600px screen gives w=800 and margin 800,
	 * while an 800px screen gives w=500 and margin 300.
	 */
	void resetLayoutParams() {
        
        int w = LayoutParams.MATCH_PARENT;
         
        Point displaySize = new Point();
        iMolviewActivity.instance.getWindowManager().getDefaultDisplay().getSize(displaySize);
        screenWidth = displaySize.x; 

        if (iMolviewActivity.isTablet)
        	w = Math.max(500,screenWidth/2);
        
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        // The menu is anchored below the toolbar when it is shown, and below the menu button
        // otherwise.
        p.addRule(RelativeLayout.BELOW,iMolviewActivity.mToolBar.isShown() ?iMolviewActivity.mToolBar.getId():iMolviewActivity.mMenuButton.getId());
        p.leftMargin = iMolviewActivity.isTablet ? screenWidth-w : 0;
        this.setLayoutParams(p);
	}
	
	/**
	 * An imgRes of -1 means no image, which getView tests through imageResId != -1.
	 */
	MenuItem addItem(String title, String icmCommands)
	{
		return root.addItem(title, -1, icmCommands);
	}
	
	MenuItem addItem(String title, int imgRes, String icmCommands)
	{
		return root.addItem(title, imgRes, icmCommands);
	}
	
	MenuItem addItem(String title, Method callBack)
	{
		return root.addItem(title, callBack);
	}
	
	MenuItem addMenu(String title)
	{
		return root.addMenu(title);
	}
	
	
	public class MenuAdapter	extends ArrayAdapter<MenuItem>
	{
		public MenuAdapter(Context context, ArrayList<MenuItem> items)
		{
			super(context,android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View img;
			TextView text, text2;
			// A recycled row carries its item type as its tag, set further down, so it can be
			// reused only for the same type.
			RelativeLayout row = (RelativeLayout) convertView;

			MenuItem item = getItem(position);

			// rows of another type, and slider and flat rows (their views hold their items), are
			// built anew
			if (row != null && (row.getTag() != item.type || item.type == MenuItem.Type.SLIDER
					|| item.type == MenuItem.Type.FLATMENU))
				row = null;
			
			if (row == null) {
				row = new RelativeLayout(getContext());
				row.setPadding(5, 5, 5, 5);
				
				text = new TextView(row.getContext());
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						 		RelativeLayout.LayoutParams.WRAP_CONTENT,
				                RelativeLayout.LayoutParams.WRAP_CONTENT);
			    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    p.addRule(RelativeLayout.CENTER_VERTICAL);
			    text.setLayoutParams(p); 
			    row.addView(text);
			    // The fixed ids let a recycled row find its text, second text and image views
			    // again.
			    text.setId(R.id.TEXTID);
			    text.setTextColor(Color.BLACK);
			    text.setGravity(Gravity.CENTER_VERTICAL);
			    text.setSingleLine(true);
			    text.setTextSize(26);  
			    
				text2 = new TextView(row.getContext());
				p = new RelativeLayout.LayoutParams(
						 		RelativeLayout.LayoutParams.WRAP_CONTENT,
				                RelativeLayout.LayoutParams.WRAP_CONTENT);
			    p.addRule(RelativeLayout.CENTER_VERTICAL);
			    p.addRule(RelativeLayout.LEFT_OF, R.id.IMGID);
			    text2.setLayoutParams(p); 
			    row.addView(text2);
			    text2.setId(R.id.TEXTID2);
			    text2.setTextColor(Color.BLUE);
			    text2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL );
			    text2.setSingleLine(true);
			    text2.setTextSize(20);  
			    
			    
				img = null;
			    int wparam = RelativeLayout.LayoutParams.WRAP_CONTENT;
			    // The checkbox reads its item from its tag, which is set anew on every bind, so a
			    // recycled row acts on the item it currently shows.
			    if (item.type == MenuItem.Type.SWITCH ) {
			    	CheckBox chk = new CheckBox(row.getContext());
			    	chk.setOnClickListener(new View.OnClickListener() { 
			    		@Override
			    		public void onClick(View check) {
			    			MenuItem i = (MenuItem)check.getTag();
			    			i.selected = ((CheckBox)check).isChecked();
			    			i.runSelector();
			    			iMolviewActivity.mMenu.setVisibility(View.INVISIBLE); 
			    		} } );
			    	img = chk;
			    } else if (item.type == MenuItem.Type.SLIDER) {
			    	LinearLayout ll = new LinearLayout(row.getContext());
			    	TextView t = new TextView(getContext());
			    	SeekBar b = new SeekBar(row.getContext());
			    	b.setTag(item);
			    	t.setTextColor(Color.BLACK);
			    	t.setGravity(Gravity.CENTER_VERTICAL);
			    	t.setTextSize(26);
			    	t.setText(item.title);
			    	ll.addView(t, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
			    	ll.addView(b, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
			    	b.setMax(100);
			    	b.setProgress(item.getProgress());
			    	b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
			    			MenuItem i = (MenuItem)seekBar.getTag();
			    			i.setFromProgress(seekBar.getProgress());
			    			i.runSelector();
						} } );
			    	img = ll;
			    	wparam = LayoutParams.MATCH_PARENT;
			    	// The main title is hidden because the slider row shows its own title label
			    	// next to the bar.
			    	text.setVisibility(View.INVISIBLE);
			    } else if (item.type == MenuItem.Type.FLATMENU) {
			    	// Child views get ids counting up from 10000 so that the LEFT_OF rules below
			    	// can refer to them; hidden children are skipped.
			    	int id = 10000; 
			    	ArrayList<View> v = new ArrayList<View>(); 
			    	for(MenuItem i : item.items) {
			    		if( i.visible ) {
				    		View vv;
				    		if( i.type == MenuItem.Type.SEPARATOR ) {
				    			vv = new View(row.getContext());
				    			vv.setBackgroundColor(Color.BLACK);
				    		} else {
				    			ImageButton b = new ImageButton(row.getContext());
				    			// The image is picked from the selected state when the row is
				    			// built, which is why flat rows are always rebuilt.
				    			b.setImageResource( i.selected ? i.imageResIdOn : i.imageResId );
				    			b.setTag(i);
				    			b.setOnClickListener(new View.OnClickListener() { 
				    						@Override            
				    						public void onClick(View b) {
				    							MenuItem i = (MenuItem)b.getTag();
				    							i.runSelector();
												iMolviewActivity.mMenu.setVisibility(View.INVISIBLE); 
				    						} } );
				    			vv = b;
				    		}
				    		row.addView(vv);
				    		v.add(vv);
				    		vv.setId(id++);
			    		} else
			    			Log.v("imlview", "skip "+i.title);
			    			
			    	}
			    	// lay out the buttons right to left, each left of the next one
			    	for(int i=0;i<v.size();i++) { 
			    		if( !(v.get(i) instanceof ImageButton) )
			    		{
			    			// Separators are 2x24px black bars with 5px margins on each side.
			    			p = new RelativeLayout.LayoutParams(2, 24);
			    			p.leftMargin = p.rightMargin = 5;
			    		} else {
			    			p = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
			                	RelativeLayout.LayoutParams.WRAP_CONTENT);
			    		}
			    		p.addRule(RelativeLayout.CENTER_VERTICAL);
			    		// With ids 10000, 10001 and 10002, 10002 sits at the right edge, 10001 to
			    		// its left and 10000 left of that.
			    		if (i < v.size()-1)
			    			p.addRule(RelativeLayout.LEFT_OF, v.get(i+1).getId());
			    		else
			    			p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				    	v.get(i).setLayoutParams(p);
			    	}
			    } else img = new ImageView(row.getContext());
			    
			    if (img != null) {
					p = new RelativeLayout.LayoutParams(
							 		wparam,
					                RelativeLayout.LayoutParams.WRAP_CONTENT);
				    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				    p.addRule(RelativeLayout.CENTER_VERTICAL);
				    img.setLayoutParams(p); 
				    row.addView(img);
				    img.setId(R.id.IMGID);
				}
			} else {
				text = (TextView)row.findViewById(R.id.TEXTID);
				text2 = (TextView)row.findViewById(R.id.TEXTID2);
				img = row.findViewById(R.id.IMGID);
			}

			// This tag is what the recycling check above compares against.
			row.setTag(item.type);
			row.setBackgroundColor(Color.LTGRAY);
			
			// Back items get a darker background and read "Back to '<parent title>'".
			if (item.isBackItem()) {
				row.setBackgroundColor(Color.GRAY);
				text.setText(String.format("Back to '%s'", item.parent.title));
			} else {
				text.setText(item.title);
			}
			
			// The second text shows the checked child of a submenu. Titles longer than 10
			// characters that contain a space are cut to the first word, e.g. "Ball and Stick"
			// becomes "Ball..".
			MenuItem chk = item.checkedItem(); 
			if (chk == null)
				text2.setVisibility(TextView.INVISIBLE);
			else {
				String t = chk.title;
				if ( t.length() > 10 && t.indexOf(' ') != -1 )
					t = t.substring(0, t.indexOf(' '))+"..";
				text2.setText(t);
				text2.setVisibility(TextView.VISIBLE);
			}
			
			// Items with an image resource show it with 15px vertical padding.
			if (item.imageResId!=-1) {
				img.setVisibility(View.VISIBLE);
				((ImageView)img).setImageResource(item.imageResId);
				img.setPadding(0, 15, 0, 15);
			} else if (item.type != MenuItem.Type.SLIDER) {
				if (item.type == MenuItem.Type.SWITCH) {
					CheckBox c = (CheckBox)img;
					c.setTag(item);
					c.setChecked(item.selected);
				} else if (item.type != MenuItem.Type.FLATMENU) {
					((ImageView)img).setImageResource(R.drawable.pm_transp24);
					img.setPadding(0, 10, 0, 10);
					img.setVisibility(View.VISIBLE);
				}
			}
			
			return row;
		}
	}
	
	void buildMenu(MenuItem item)
	{
		// A filtered copy is made only when some child is hidden; otherwise the adapter uses
		// item.items directly.
		boolean	haveHidden = false;
		for(MenuItem i : item.items)
			if (!i.visible) {
				haveHidden = true; 
				break;
			}
		ArrayList<MenuItem> visible;
		if( haveHidden ) {
			visible = new ArrayList<MenuItem>();
			for(MenuItem i : item.items)
				if( i.visible )
					visible.add(i);
		} else
			visible = item.items; 
		this.setAdapter(new MenuAdapter(this.getContext(), visible));
	}
	
	void buildMenu() 
	{
		// Layout params are re-applied after each redraw so that a change in toolbar visibility
		// moves the menu.
		buildMenu(current);
		resetLayoutParams();
	}
};
