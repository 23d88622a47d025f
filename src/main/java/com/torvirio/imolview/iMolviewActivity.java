/*
 * Hosts the viewer's only screen. It builds the whole view tree in code: toolbar with search bar,
 * GL molecule view, sequence strip, optional HTML pane, pop-up menu, atom label and splash. It
 * drives the native "imolview" library through static native methods and through command strings
 * queued with mGLView.setCommandsToRun. Menu items are bound by name via getMenuSelector, so each
 * public method taking a MenuItem is a callback that turns the item's userData, val or selected
 * flag into commands or native calls. Views, the activity and settings sit in static fields, so
 * static helpers reach them and post UI work through mHandler. Settings come from
 * SharedPreferences in onCreate and readPreferences, and go back in onPause, savePreference and
 * storePreferences.
 */
package com.torvirio.imolview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class iMolviewActivity extends Activity
{
  /**
   * Documents folder on external storage, set in unpackResources to the same path homeFolder()
   * builds and passed to the native side with the other folders.
   */
  static String mDocumentsDir;
  /**
   * The current activity, assigned first thing in onCreate; static helpers and callbacks reach
   * mGLView and activity services through it, so they rely on onCreate having run.
   */
  static iMolviewActivity instance = null;
  /**
   * List adapter for search hits, where each row is one tab-separated line of the search reply; it
   * bolds keyword matches, shortens rows whose first match lies far in, and maps a row back to the
   * id that loads it.
   */
  public class SearchResultAdapter extends ArrayAdapter<String>   
  {
    int rowResId;
    /**
     * Case-insensitive alternation of the keywords, built in updateListView; used to find the
     * first match and to wrap every match in bold tags.
     */
    Pattern pattern;
    public SearchResultAdapter(Context context, int textViewResourceId, Pattern pat)
    {
      super(context, textViewResourceId);
      rowResId = textViewResourceId;
      pattern = pat;
    }
    
    /**
     * Builds one visible row: a single line of fixed height with matches in bold, shortened before
     * the first match when that match starts 20 or more characters in, and capped at 100
     * characters.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
      // Recycled rows come back as convertView and are reused; only when none is given is a new
      // row inflated from rowResId.
      TextView row = (TextView) convertView;
      if (row == null) 
      {
        LayoutInflater inflater = getLayoutInflater();
        row = (TextView) inflater.inflate(rowResId, parent, false);
      }
      
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setSingleLine(true);
      
      String text = this.getItem(position);
      
      // Raw pixels, not scaled by DENSITY.
      row.setHeight(80);
      
      Matcher m = pattern.matcher(text);
      
      // cut stays 0 unless the first match starts at index 20 or later; the row then keeps its
      // first tab field, "..", and the text from the second non-letter found walking back from the
      // match. Example: match at 30, non-letters at 27 and 22, so pos=22, cut=18 and the tail
      // starts at cut+4 = 22.
      int cut=0;
      // Rows starting with a space are the "No hits found" placeholder and are shown untouched.
      if( !text.startsWith(" ") && m.find() )
      {
        int pos=m.start();
        if( pos >= 20 )
        {
          int numw = 0;
          // The walk starts on the match's first character itself. With fewer than two non-letters
          // before it the loop ends at pos=-1 and cut=-5; a stop at index 4 or lower also gives
          // cut<=0; either way the row is not shortened.
          for( ; pos>=0 ; pos--)
          {
            if( ! Character.isLetter(text.charAt(pos)) )
              numw++;
            if( numw==2 )
              break;
          }
          cut=pos-4;
        }
        // All bold tags go in at or after the first match, so indexes before it, including cut+4,
        // still point at the same characters after this replacement.
        text=m.replaceAll("<b>$1</b>");
      }
      if( cut>0 )
        text=field(text,0)+".."+text.substring(cut+4);
      
      // The cap applies to the marked-up text before Html.fromHtml turns it into styled text.
      if( text.length()>100 ) text=text.substring(0,100);
      
      row.setText(Html.fromHtml(text));
      return row;
    }
    
    /**
     * Id used to load row i: the third tab field for Drug Bank rows, the first for PDB and Pubchem
     * rows. The placeholder row has no tabs and gives its whole text, or "" in drugs mode, so
     * callers test for its leading space.
     */
    String getIdAt(int i)
    {
      String row = this.getItem(i);
      return field(row,searchType().equals("drugs") ? 2 : 0);
    }
  }  
  
  /**
   * GL view that draws the molecule and queues engine commands; created in createLayout.
   */
  IcmGLSurfaceView mGLView;
  /**
   * Molecule editor page, non-null only while its overlay is attached; clearMoledit resets it so
   * menuMoledit builds a fresh page.
   */
  WebView mMoledit=null;
  
  public static final String PREFS_NAME = "iMolviewPreferences";
  
  /**
   * Display density read in onCreate, used to turn dp sizes into pixels.
   */
  public static float DENSITY;
  /**
   * Pixel height of the toolbar, source buttons and square toolbar buttons: 50 dp, e.g. 131 at
   * density 2.625.
   */
  public static int SEARCHBAR_HEIGHT;
  
  /**
   * Set true in onCreate and again when onStart receives a uri to open.
   */
  public static boolean doStartup = true;

  /**
   * File to open: restored in onCreate, replaced by onStart for an incoming uri (empty when
   * copying it fails), and saved by storePreferences only when non-null.
   */
  public static String lastOpenedFile = null;
  
  /**
   * Background color, restored in onCreate with a grey default and changed by menuColorBackground
   * only when nothing is selected.
   */
  public static Integer backgroundColor = null;
  /**
   * inertiaValue, fontScale, neighbourRadius, the sequence flags, fullScreen and localConvert are
   * saved by storePreferences under their own names and read back in onCreate; contourSigmaLevel
   * lasts only for the session. Menu sliders and switches start from these values.
   */
  public static Float inertiaValue = 0.9f;
  public static Float fontScale = 1f;

  public static Float contourSigmaLevel = 1.5f;
  public static Float neighbourRadius = 5.0f;
  
  /**
   * Read from preferences in onCreate and handed to the native side with setStereoAngle after
   * nativeInit; storePreferences saves the native stereoAngle() result, not this field.
   */
  public static Float stereoAngle = 3.0f;

  public static Boolean sequenceVisible=true;
  public static Boolean sequenceColorBy3D=false;
  public static Boolean fullScreen=false;
  public static Boolean localConvert=false;

  
  /**
   * Selection kinds stored as userData of items handled by menuToggleSelection; each chooses which
   * pattern is built from the item's title.
   */
  public final static int selRETY=0;
  public final static int selRESS=1;
  public final static int selATTY=2;
  public final static int selATNA=3;
  
  /**
   * Counter shared by the E_IMWDTY constructors; each constant without an explicit value takes the
   * next number starting at 0.
   */
  private static int cur_=0;
  /**
   * Measuring pick mode as an E_DSTB ordinal: 0 is plain picking, 2 to 4 the number of atoms the
   * current measurement needs. Set by menuToggleMeasure, reset by the cancel button.
   */
  public static int grMode=E_DSTB.DSTB_0.ordinal();

  
  /**
   * Kind codes compared with native results: T_ANY is fixed at -1 and every other constant counts
   * up from 0 in declaration order, so T_CM is 0 and T_ARITHM is 1. Inserting or reordering
   * constants shifts every later code.
   */
  public enum E_IMWDTY
  { T_ANY                 (-1)
  , T_CM                  
  , T_ARITHM              
  , T_FU                 
  , T_ALIAS               
  , T_MACRO               
  , T_CONTROL             
  
  
  , T_CNII, T_VAII
  , T_CNDB, T_VADB        
  , T_CNST, T_VAST        
  , T_CNIIAY, T_VAIIAY
  , T_CNDBAY, T_VADBAY    
  , T_CNSTAY, T_VASTAY    
  , T_CNLO, T_VALO        
  , T_CNMT, T_VAMT       
  , T_CNSE, T_VASE        
  , T_CNAL, T_VAAL        
  , T_CNPF, T_VAPF       
  , T_CNMP, T_VAMP        
  , T_CNGROB, T_VAGROB    
  , T_CNTB, T_VATB        
  , T_CNPREF, T_VAPREF  
  , T_CNSLAT, T_VASLAT
  , T_CNSLVA, T_VASLVA  
  , T_CNPTAY, T_VAPTAY
  , T_UNKNOWN	
  , T_OPTION
  , T_CNDBTB, T_VADBTB    
  , MNIMWDTY;      
  
  private int v_;

  E_IMWDTY(){ v_ = cur_++; }
  E_IMWDTY(int v){ v_=v; }
  /**
   * The code is one less than Java's ordinal() for every constant (T_ANY has ordinal 0 and code
   * -1), so compare native results such as fnimna with this and never with ordinal().
   */
  int getOrdinal(){ return v_; }
  };
  
  /**
   * The ordinal of each PICKn equals the number of atoms it collects, which the atom label click
   * handler compares with pickedAtoms.size().
   */
  enum E_DSTB
  {
    DSTB_0,
    DSTB_PICK1,
    DSTB_PICK2,
    DSTB_PICK3,
    DSTB_PICK4
  }

  
  /**
   * In onCreate, nativeInit runs right after unpackResources has written the bundled files and
   * called nativeSetupDirs, and before the macros file is run and the layout queries the native
   * side.
   */
  public native static void 	nativeInit();
  public native static void 	nativeCallFile(String fname,boolean script);
  public native static void 	nativeCallString(String call,boolean script);
  public native static void 	nativeAssignSOUT(String molfile);
  public native static S_ML[] 	getMolecules();
  
  
  public native static Object runIcmMacro(String name, Object args[]);
  public native static String getLigandMolfile();
  public native static void setStereo(boolean stereo);
  public native static boolean isStereo();
  public native static void setStereoAngle(float stereoAngle);
  public native static float stereoAngle();
  public native static void setRocking(boolean setOn);
  public native static void resetRocking();
  public native static boolean isRockingOn();

  public native static String nativePickAtom(float x, float y);
  public native static int nativeExButtonFromEvent(float x, float y);
  
  public native static int nofAtoms();
  public native static int nofAsGraph();
  public native static int nofMap();
  public native static int getPreferenceCurrent(String prefName);
  public native static String getPreferenceValues(String prefName);
  public native static void setPreferenceCurrent(String prefName, int ic);
  public native static double getRealValue(String prefName);
  public native static double setRealValue(String prefName, double val);
  
  public native static void setShadows(boolean shadows);
  
  private native static void nativeSetupDirs(String fileDir,String mDocumentsDir,String cacheDir);
  
  public static final String urlPrefix="imolview://";
  
  static {System.loadLibrary("imolview");}

  
  
  
  
  /**
   * Atoms picked so far in a measuring mode, in pick order; emptied when the count reaches grMode,
   * by the cancel button and by menuRunCommands.
   */
  public static ArrayList<String> pickedAtoms = new ArrayList<String>();
  
  /**
   * Static view references belong to the current activity and are replaced by each createLayout;
   * static helpers use them directly.
   */
  public static MenuView mMenu=null;
  public static SequenceView mSequenceView=null;
  
  /**
   * Created only on tablets, so null on phones; code touching it checks first.
   */
  public static HtmlPane mHtml=null;

  public static ImageView   mSplash;
  public static LinearLayout mToolBar;
  public static LinearLayout mButtonLay;

  public static ListView    mSearchResult;
  public static EditText    mSearchBar;
  public static TreeMap <String, String> mIcmscripts = new TreeMap<String, String>();
  
  public static ImageButton mDistCancel;
  public static ImageButton mMenuButton;
  public static ColorSelector mColorSelector;
  
  public static RelativeLayout mLay;
  public static TextView    mAtomLabel;
  /**
   * Created on the UI thread in createLayout; static helpers post UI work to it, so they must not
   * run before createLayout.
   */
  public static Handler     mHandler;
  
  /**
   * True when the screen diagonal is at least 6 inches; decides the HTML pane, the portrait lock
   * and which info string variant is asked for.
   */
  static boolean isTablet;
  
  static void hideSplash()
  {
    // The null test runs on the caller's thread and the removal on the UI thread; mSplash then
    // becomes null so later calls do nothing.
    if( mSplash != null)
      mHandler.post(new Runnable() 
      { 
        public void run() 
        {
          mLay.removeView(mSplash);
          mSplash=null;
        }
      });
  }
  
  /**
   * Rebuilds m from the folder at path, creating the folder when missing. Subfolders become
   * submenus by recursion, except those ending in _images; readable .icb, .pdb, .mol2, .ob and
   * .mol files become items.
   */
  static void buildDocumentsMenu(MenuItem m, String path)
  {
    m.clear();
    
    File f = new File(path);
    if( ! f.exists() ) f.mkdirs();
    
    if( ! f.isDirectory() )
      return;
    
    File [] flli  = f.listFiles();
    // Folders come before files; within each group the newest last-modified time comes first.
    Arrays.sort(flli, new Comparator<File>()
    {
      public int compare(File f1, File f2)
      {
        if(f2.isDirectory())
        {
          if(!f1.isDirectory())
            return 1;
        }
        else if(f1.isDirectory())
          return -1;

        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
      }
    });
    
    for( File inFile : flli )
    {
      String fname=inFile.getName();
      
      if( inFile.isDirectory() )
      {
        if( ! fname.endsWith("_images") )
          buildDocumentsMenu(m.addMenu(fname),inFile.getAbsolutePath());
      }
      else if( inFile.isFile() && inFile.canRead() &&
          (  fname.endsWith(".icb") 
          || fname.endsWith(".pdb") 
          || fname.endsWith(".mol2") 
          || fname.endsWith(".ob") 
          || fname.endsWith(".mol")) )
      {
        // The item's command clears all objects, then opens the file by its absolute path.
        m.addItem(inFile.getName(),String.format("delete all\nopenFile \"%s\"",inFile.getAbsolutePath()));
      }
    }
  }
  
  static void buildDocumentsMenu()
  {
    Log.v("imolview", "Environment.getExternalStorageState()="+Environment.getExternalStorageState());

    // Only while external storage is mounted; otherwise the Documents menu keeps the items it
    // already had.
    if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
    {
      buildDocumentsMenu(mMenu.documents, homeFolder());
    }
  }
  
  /**
   * Rebuilds three menus from native data: slides, references and extras, and electron density
   * loading. Each is deleted by title before being added again, so repeated calls from updateMenu
   * do not pile up copies.
   */
  static void buildSlides()
  {
    int n=1;
    // getCurrentSlide counts from 0 while slide commands count from 1: with cur=0 the item for
    // index=1 is checked.
    int cur=getCurrentSlide();
    String [] slides = getSlides();
    
    mMenu.root.deleteItem("Slides");
    
    if( slides.length>0 )
    {
      MenuItem m = mMenu.root.addMenu("Slides", mMenu.mColorItem);
      for( String slide : slides )
      {
        MenuItem ii = m.addItem(slide, String.format("display slide index=%d",n));
        ii.checked=(n-1 == cur);
        n++;
      }
    }
    
    
    String [] extrefs = getExternalRefs();
    String    hdr     = getPdbHeader();

    mMenu.root.deleteItem("References/Extras");

    if( extrefs.length>0 || hdr.length()>0 )
    {
      MenuItem m = mMenu.root.addMenu("References/Extras","Settings");
      if( hdr.length()>0 )
      {
        MenuItem ii = m.addItem("Quick Info", getMenuSelector("menuShowInfo"));
        ii.userData=hdr;
      }
      
      for( String ref : extrefs )
      {
        // Each reference splits on ";;" into the shown title and the url that menuOpenURL later
        // opens.
        String rr[]=ref.split(";;");
        MenuItem ii = m.addItem(rr[0], getMenuSelector("menuOpenURL"));
        ii.userData=rr[1];
      }
    }
    
    String title = "Load Electron Density Map";
    mMenu.tools.deleteItem(title);

    MenuItem m=mMenu.tools.addMenu(title, "Assign Secondary Structure");
    // One entry per loaded object runs loadEDSweb with its name; the last entry asks for a code by
    // hand.
    for( String ob : getObjects() )
    {
      m.addItem(ob,String.format("loadEDSweb \"%s\"",ob),true);
    }
    m.addItem("By PDB Code",getMenuSelector("menuLoadEDS"));

  }
  
  /**
   * The HTML pane shows only in landscape with at least one tab; the sequence strip hides when the
   * toolbar is hidden, as in full screen, or when the pane is showing.
   */
  static void updateHtmls()
  {
    if( mHtml!=null )
    {
      mHtml.updateHtmls();
      mHtml.setVisibility( mHtml.tabCount()>0 && instance.getScreenOrientation()==Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
      mSequenceView.setVisibility( (!mToolBar.isShown() || mHtml.isShown() ) ? View.GONE : View.VISIBLE);
    }
  }
  
  /**
   * Callable from any thread: refreshes display items, sequence view, documents and slides on the
   * UI thread, and the HTML pane too when html is true.
   */
  static void updateMenu(final boolean html)
  {
    if( mMenu!=null )
      mHandler.post(new Runnable()
      { public void run()
        {
          mMenu.updateDisplayItems();
          if( mSequenceView!=null )
            mSequenceView.update();
          buildDocumentsMenu();
          buildSlides();
          if( html)
            updateHtmls();
        }
      });
  }
  
  /**
   * Pushes saved preferences back to the native side: choice indexes for the names in vapref, real
   * values for those in vadb, skipping names never saved. These are the keys menuSetPreference and
   * menuChangeRealPreference write.
   */
  static void readPreferences()
  {
    SharedPreferences settings = instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    String [] vapref = {"ribbonStyle","GRAPHICS.dnaRibbonStyle","GRAPHICS.hydrogenDisplay","SITE.labelStyle","resLabelStyle","TOOLS.defaultPdbSource"};
    String [] vadb   = {"GRAPHICS.ribbonWidth"};

    for( String t : vapref )
      if (settings.contains(t))
        setPreferenceCurrent(t, settings.getInt(t,0) );
    
    for( String t : vadb )
      if (settings.contains(t))
        setRealValue(t, settings.getFloat(t,0) );
  }
  
  
  /**
   * Builds the whole menu tree. readPreferences runs first so controls such as the Ribbon Width
   * slider read restored values. mMenu.tools, mColorItem and documents are assigned before
   * buildDocumentsMenu and buildSlides, which add items under them.
   */
  static void buildMenu()
  {
    readPreferences();
    
    MenuItem m,mm;

    mMenu.root.clear();
    
    m = mMenu.root.addFlatMenu("Display");
    // Handlers are bound by reflected name; each item's userData, here the representation name, is
    // what the handler puts into its command.
    Method dsMethod  = getMenuSelector("menuToggleDisplay"); 
    
    mMenu.mDisplayItems.clear();
    
    // mDisplayItems maps a display bit mask to its item so updateDisplayItems can sync on/off
    // state; Stick&Ball is keyed by two bits together.
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_WIRE,m.addItem("Wire",R.drawable.pm_r_wire_new,R.drawable.pm_r_wired_new,dsMethod,"wire"));
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_BBALL,m.addItem("CPK",R.drawable.pm_r_cpk_new,R.drawable.pm_r_cpkd_new,dsMethod,"cpk"));
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_STICK|IcmGLSurfaceView.M_SBALL,m.addItem("Stick&Ball",R.drawable.pm_r_stick_new,R.drawable.pm_r_stickd_new,dsMethod,"xstick"));
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_RIBBON,m.addItem("Ribbon",R.drawable.pm_r_ribbon_new,R.drawable.pm_r_ribbond_new,dsMethod,"ribbon"));
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_GROB_SKIN,m.addItem("Skin",R.drawable.pm_skin,R.drawable.pm_skind,dsMethod,"skin"));
    
    
    m = mMenu.root.addFlatMenu("Lables");
    dsMethod  = getMenuSelector("menuToggleDisplay"); 
    
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_ATLABEL,m.addItem("Atom",R.drawable.pm_atomlabel,R.drawable.pm_atomlabeld,dsMethod,"atom label"));
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_RELABEL,m.addItem("Residue",R.drawable.pm_reslabel,R.drawable.pm_reslabeld,dsMethod,"residue label"));
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_SITE,m.addItem("Site",R.drawable.pm_sitelabel,R.drawable.pm_sitelabeld,dsMethod,"site"));
     
    
    m = mMenu.root.addFlatMenu("Select All/Clear");
    
    m.addItem("Select All",R.drawable.pm_select_all,"as_graph = a_*.//");
    m.addItem("Clear Selection",R.drawable.pm_clearsel,"as_graph = ! a_*.//");
    m.addItem("Undisplay All",R.drawable.pm_cleardisplay2,"undisplay a_*.\nundisplay grob map\n");
    

    m = mMenu.root.addFlatMenu("Misc");

    mMenu.mHbondItem = m.addItem("Hbonds",R.drawable.pm_hbond,R.drawable.pm_hbondd, dsMethod, "hbond");
    mMenu.mDisplayItems.put(IcmGLSurfaceView.M_MAP, mMenu.mDsMapItem = m.addItem("Map",R.drawable.pm_map,R.drawable.pm_mapd, dsMethod, "map"));

    mMenu.mContourItem = m.addItem("Contour",R.drawable.pm_contour_new,R.drawable.pm_contourd_new,getMenuSelector("menuToggleContour"),null);
    // This item stores its command string; menuChangeNeighbourRadius finds it again by the titles
    // "Misc" and "Neighbours", so renaming either breaks that update.
    m.addItem("Neighbours",R.drawable.pm_neighbours,neighboursCommand());

    m.addItem("Center",R.drawable.pm_cent,"centerStatic");
    mMenu.mFullScreenItem = m.addItem("Full Screen",R.drawable.pm_full_screen2,R.drawable.pm_unfull_screen,getMenuSelector("menuToggleFullScreen"),null);
    m.addItem("Moledit",R.drawable.pm_moledit24,R.drawable.pm_moledit24,getMenuSelector("menuMoledit"),null);


    MenuItem m1;
    
    m1 = mMenu.root.addMenu("Tools");

    mMenu.tools = m1;

    
    m1.addItem("Assign Secondary Structure","assign sstructure a_\ncolor ribbon a_ ribbonColorStyle=\"NtoC\"\ndisplay new",true);    
    m1.addSlider("Contour Sigma Level", contourSigmaLevel, 0.1f, 3f, getMenuSelector("menuChangeSigmaLevel"));

    Method measureMethod = getMenuSelector("menuToggleMeasure"); 
    mm = m1.addFlatMenu("Measure");
    // userData 0, 1 and 2 index the cancel icons and pick modes in menuToggleMeasure.
    mm.addItem("dist", R.drawable.pm_dist_measure,R.drawable.pm_dist_measure,measureMethod, 0);
    mm.addItem("angle", R.drawable.pm_angle_measure,R.drawable.pm_angle_measure,measureMethod, 1);
    mm.addItem("tors", R.drawable.pm_tors_measure,R.drawable.pm_tors_measure,measureMethod, 2);
    mm.addItem("clear", R.drawable.pm_cleardisplay,"delete distpairs,dpair,apair,tpair");
    
    // Stereo and rocking switches start from the native state, not from preferences.
    mMenu.mStereoItem = m1.addSwitch("Stereo", isStereo(), getMenuSelector("menuToggleStereo"));
    m1.addSlider("Stereo Angle", stereoAngle(),0.1f, 10f, getMenuSelector("menuChangeStereoAngle"));
    
    mMenu.mRockingItem = mMenu.root.addSwitch("Rocking", isRockingOn(), getMenuSelector("menuToggleRocking"));
    
    mMenu.root.addItem("Default Display", "clear graphics a_*.\ncool a_");
    
    mMenu.mColorItem = mMenu.root.addItem("Color Background", getMenuSelector("menuColorBackground"));
    
    MenuItem m2 = mMenu.root.addMenu("Color Object/Selection By");
    m2.addItem("Atom Type","colorBy \"atom\"");
    m2.addItem("Atom Type (Hetero Only)","colorBy \"atomhet\"");
    m2.addItem("Chain","colorBy \"chain\"");
    m2.addItem("NtoC","colorBy \"NtoC\"");
    m2.addItem("Secondary Structure","colorBy \"sstruct\"");
    m2.addItem("Bfactor","colorBy \"bfactor\"");
    m2.addItem("Skin by Contact to Selection",getMenuSelector("menuColorSkinByContact"));
    
    
    m2 = mMenu.root.addMenu("Settings");
    m2.addMenuForPreference("Ribbon Style", "ribbonStyle");
    m2.addMenuForPreference("DNA Ribbon Style", "GRAPHICS.dnaRibbonStyle");
    m2.addMenuForPreference("Hydrogen Display", "GRAPHICS.hydrogenDisplay");
    m2.addMenuForPreference("Rocking Style", "GRAPHICS.rocking");
    m2.addMenuForPreference("Site Label Style", "SITE.labelStyle");
    m2.addMenuForPreference("Res Label Style", "resLabelStyle");
    m2.addMenuForPreference("PDB source", "TOOLS.defaultPdbSource");
    m2.addSwitch("Transparent Ribbon", false, getMenuSelector("menuToggleRibbonTransparency"));
    
    // The trailing name is the preference that menuChangeRealPreference reads from the item's
    // userData, sets and saves.
    m2.addSlider("Ribbon Width", (float)getRealValue("GRAPHICS.ribbonWidth"), 0.3f, 2f, getMenuSelector("menuChangeRealPreference"),"GRAPHICS.ribbonWidth");

    m2.addSlider("Neighbour Radius", neighbourRadius, 1f, 20f, getMenuSelector("menuChangeNeighbourRadius"));

    m2.addSwitch("Sequence View", sequenceVisible, getMenuSelector("menuToggleSequenceView"));
    m2.addSwitch("Sequence Color by 3D", sequenceColorBy3D, getMenuSelector("menuToggleSequenceColorBy3D"));

    m2.addSlider("Rotation Inertia", inertiaValue,0.5f, 1f, getMenuSelector("menuChangeIntertia"));
    m2.addSlider("Font Scale", fontScale, 0.1f, 1.8f, getMenuSelector("menuChangeFontScale"));

    m2.addSwitch("Local 3D Conversion", localConvert, getMenuSelector("menuToggleLocalConvert"));

    
    // Filled now by buildDocumentsMenu and refilled by every updateMenu.
    mMenu.documents = mMenu.root.addMenu("Documents");
    buildDocumentsMenu();
    
    mMenu.updateDisplayItems();

    mMenu.root.addItem("Help",getMenuSelector("menuHelp"));
    mMenu.root.addItem("Rate It",R.drawable.pm_star,R.drawable.pm_star,getMenuSelector("rateIt"),null);
    
    buildSlides();
  }

  /**
   * Returns the n-th tab-separated field, or "" when str has fewer fields; split drops trailing
   * empty fields, so trailing tabs add none. Example: field("a\tb", 1) is "b", field("a", 2) is
   * "".
   */
  static String field(String str, int n)
  {
    String [] li=str.split("\t");
    return n<li.length ? li[n] : "";
  }

  /**
   * Depends on the child order PDB, Drug Bank, Pubchem set in createLayout; Pubchem is the answer
   * whenever neither of the first two is checked.
   */
  static String searchType()
  {
      return ((ToggleButton)mButtonLay.getChildAt(0)).isChecked() ? "pdb" :
                ((ToggleButton)mButtonLay.getChildAt(1)).isChecked() ? "drugs" : "pubchem";
  }

  
  /**
   * Builds the view tree inside one RelativeLayout: toolbar on top, content row below, then
   * overlays for source buttons, results, menu, atom label and splash. Later children draw over
   * earlier ones, so the splash added last covers all until hideSplash. Needs DENSITY,
   * SEARCHBAR_HEIGHT, isTablet and a started native side, since buildMenu queries it.
   */
  void createLayout()
  {
    // Made here on the UI thread so posts from static helpers run there.
    mHandler = new Handler();
    
    mLay = new RelativeLayout(this);

    // The root can take focus so the search bar can hand it over at the end of setup.
    mLay.setFocusable(true);
    mLay.setFocusableInTouchMode(true);

    
    RelativeLayout.LayoutParams p;

    Display display = getWindowManager().getDefaultDisplay();
    
    Point displaySize = new Point();
    display.getSize(displaySize);

    Log.v("imolview", "display size="+displaySize.x+"x"+displaySize.y);
    
    Log.v("imolview", "layout 1");
    
    mToolBar = new LinearLayout(this);
    mToolBar.setOrientation(LinearLayout.HORIZONTAL);
    mToolBar.setBackgroundColor(Color.LTGRAY);

    p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,SEARCHBAR_HEIGHT);
    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    
    mToolBar.setId(R.id.TOOLBARID);
    
    mLay.addView(mToolBar,p);

    Log.v("imolview", "layout 2");

    mSearchBar = new SearchBar(this);
    
    mSearchBar.setInputType(InputType.TYPE_CLASS_TEXT);
    
    // Weight 0.5 lets the bar fill the toolbar width left beside the square menu button.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0.5f);
    
    lp.gravity=Gravity.CENTER_VERTICAL;
    mSearchBar.setId(R.id.SEARCHRESID);
    
    mSearchBar.setLayoutParams(lp);
    mSearchBar.addTextChangedListener(new SearchInterface(this));
    
    
    // a view holds one focus listener, so the second one hands on to this one
    final View.OnFocusChangeListener hintListener = new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View bar, boolean focus)
      {
        if( focus )
          ((EditText)bar).setHint("");
        else
          updateInfoString();
      } 
    };
    mSearchBar.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View bar, boolean on)
      {
        hintListener.onFocusChange(bar, on);
        // Source buttons are shown only while the bar has focus.
        mButtonLay.setVisibility( on ?  View.VISIBLE : View.INVISIBLE);
      }
    });
    mSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView text, int actId, KeyEvent arg2)
      {
        if(actId == EditorInfo.IME_ACTION_DONE)
        {
          // the "No hits found" row starts with a space, as in the click listener below
          if( mSearchResult.getCount()>=1 && ! ((String)mSearchResult.getItemAtPosition(0)).startsWith(" ") )
            loadPDB(((SearchResultAdapter)mSearchResult.getAdapter()).getIdAt(0));
        }
        // Returning false lets the default Done handling run as well.
        return false;
      }
    });

    mToolBar.addView(mSearchBar);
    
    Log.v("imolview", "layout 3");
    
    
    mMenuButton = new ImageButton(this);
    mMenuButton.setImageResource(R.drawable.menu);
    mMenuButton.setId(R.id.MENUBUTTONID);    
    mMenuButton.setLayoutParams(new LinearLayout.LayoutParams(SEARCHBAR_HEIGHT,SEARCHBAR_HEIGHT));

    mToolBar.addView(mMenuButton);

    
    mMenuButton.setOnClickListener(new View.OnClickListener() 
    {
       public void onClick(View v) 
       {
         Log.v("imolview", "MENU="+mMenu.getCount() );
         // Each tap toggles the menu and refreshes its layout for the current screen size.
         mMenu.setVisibility( mMenu.isShown() ? View.INVISIBLE : View.VISIBLE);
         mMenu.resetLayoutParams();
       }
    });
    
    mDistCancel = new ImageButton(this);
    mDistCancel.setLayoutParams(new LinearLayout.LayoutParams(SEARCHBAR_HEIGHT,SEARCHBAR_HEIGHT));
    
    // Removing this button ends a measurement: pick mode back to plain picking and picks dropped.
    mDistCancel.setOnClickListener( new View.OnClickListener()
    { 
      @Override
      public void onClick(View v)
      {
        mToolBar.removeView(mDistCancel);
        grMode=E_DSTB.DSTB_0.ordinal();
        pickedAtoms.clear();
      }});
    
    LinearLayout hlay=new LinearLayout(this);
    hlay.setOrientation(LinearLayout.HORIZONTAL);

    p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    
    p.addRule(RelativeLayout.BELOW,mToolBar.getId());
    
    mLay.addView(hlay,p);

    
    LinearLayout vlay = new LinearLayout(this);
    vlay.setOrientation(LinearLayout.VERTICAL);
    
    // On tablets the HTML pane takes weight 0.6 of the content row beside the viewer, hidden until
    // updateHtmls or a configuration change shows it.
    if(isTablet)
    {
      mHtml = new HtmlPane(this);
      hlay.addView(mHtml,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,0.6f));
      Log.v("imolview", "orientation="+display.getOrientation());
      mHtml.setVisibility(View.GONE);
    }
    
    
    hlay.addView(vlay,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,0.4f));

    mGLView = new IcmGLSurfaceView(this);
    mGLView.setId(R.id.GLID);
    
    // The GL view fills the height left above the sequence strip.
    vlay.addView(mGLView,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,0.75f));
    
    
    mSequenceView = new SequenceView(this);
    vlay.addView(mSequenceView,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
    
    
    Log.v("imolview", "layout 4");

    mButtonLay = new LinearLayout(this);
    mButtonLay.setOrientation(LinearLayout.HORIZONTAL);

    mButtonLay.setBackgroundColor(Color.LTGRAY);
    mButtonLay.setId(R.id.MENUBUTTONID);
    
    // Sits below the toolbar over the content; visible only while the search bar has focus.
    p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,SEARCHBAR_HEIGHT);
    p.addRule(RelativeLayout.BELOW,mToolBar.getId());
    mButtonLay.setLayoutParams(p);


    ToggleButton bPDB = new ToggleButton(this);
    bPDB.setTextOn("PDB");
    bPDB.setTextOff("PDB");
    
    mButtonLay.addView(bPDB,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,SEARCHBAR_HEIGHT,1f));
    
    ToggleButton bDrug = new ToggleButton(this);
    bDrug.setTextOn("Drug Bank");
    bDrug.setTextOff("Drug Bank");
    
    mButtonLay.addView(bDrug,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,SEARCHBAR_HEIGHT,1f));
    
    ToggleButton bPubchem = new ToggleButton(this);
    bPubchem.setTextOn("Pubchem");
    bPubchem.setTextOff("Pubchem");
    
    mButtonLay.addView(bPubchem,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,SEARCHBAR_HEIGHT,1f));
    

    // PDB starts checked, so searchType starts as pdb.
    bPDB.setChecked(true);
    bDrug.setChecked(false);
    bPubchem.setChecked(false);
     
    
    ImageButton bMoledit = new ImageButton(this);
    bMoledit.setImageResource(R.drawable.pm_moledit24);
    mButtonLay.addView(bMoledit,new  LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,SEARCHBAR_HEIGHT,1f));

    // only one search source can be checked; the last child is the moledit button
    View.OnClickListener onCheckChange = new View.OnClickListener() 
    {
      public void onClick(View v) 
      {
        for( int i=0 ; i<mButtonLay.getChildCount()-1 ; i++ )
          ((ToggleButton)mButtonLay.getChildAt(i)).setChecked( v == mButtonLay.getChildAt(i));
      } 
    };
    
    bPDB.setOnClickListener(onCheckChange);
    bDrug.setOnClickListener(onCheckChange);
    bPubchem.setOnClickListener(onCheckChange);
    
    bMoledit.setOnClickListener( new View.OnClickListener() { public void onClick(View v)
    {
      menuMoledit(null);
    }});
    
    mButtonLay.setVisibility(View.INVISIBLE);
    
    mLay.addView(mButtonLay);

    
    
    mSearchResult = new ListView(this);
    mSearchResult.setBackgroundColor(Color.BLACK);
    mSearchResult.setId(R.id.SEARCHRESID);

    Log.v("imolview", "layout 4.1");

    
    // Width is the full display width measured now; height wraps the rows.
    p = new RelativeLayout.LayoutParams(displaySize.x,LayoutParams.WRAP_CONTENT);
    
    p.addRule(RelativeLayout.BELOW,mToolBar.getId());
    mSearchResult.setLayoutParams(p);
    
    mSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3)
      {
        String pdb = ((SearchResultAdapter)mSearchResult.getAdapter()).getIdAt(position);
        
        // getIdAt has already taken the id field; field(pdb,0) keeps only its first tab part.
        if( ! ((String)parent.getItemAtPosition(position)).startsWith(" ") ) loadPDB(field(pdb,0));
      }});
   
    mSearchResult.setVisibility(View.INVISIBLE);
    
    mLay.addView(mSearchResult);

    Log.v("imolview", "layout 4.2");

    // buildMenu needs mMenu and must run before setFullScreen below, which updates the Full Screen
    // item and redraws the menu.
    mMenu = new MenuView(this,displaySize.x);
    
    buildMenu();
    
    mLay.addView(mMenu);
    
    Log.v("imolview", "layout 5");

    mAtomLabel = new TextView(this);

    p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    mAtomLabel.setLayoutParams(p);
    mAtomLabel.setVisibility(View.INVISIBLE);
    mAtomLabel.setBackgroundColor(Color.argb(200, 255, 255, 255));
    mAtomLabel.setTextColor(Color.BLACK);
    mAtomLabel.setPadding(5, 5, 5, 5);
    mAtomLabel.setTextSize(20);

    mAtomLabel.setClickable(true);

    // The tag holds the atom the label was shown for; after a click the label hides and
    // mGLView.atlabel is cleared.
    mAtomLabel.setOnClickListener( new View.OnClickListener()
    { 
      @Override
      public void onClick(View v)
      {
        String atst = (String)v.getTag();
        if( atst != null )
        
        {
          String atli="";
          
          // In a measuring mode the pick is appended and the whole list sent; once grMode atoms
          // are collected the list restarts. Example with grMode 2: the first click sends { "A" },
          // the second { "A" "B" } and empties the list.
          if( grMode != E_DSTB.DSTB_0.ordinal() )
          {  
            pickedAtoms.add(atst);
            Log.v("imolview", "len="+pickedAtoms.size());
            for( String x: pickedAtoms)
              atli +=String.format("\"%s\" ",x);
            atli = "{ " + atli + " }";
            if( pickedAtoms.size() == grMode)
              pickedAtoms.clear();
          }
          else
            atli="Sarray()";
          
          // The command carries the atom, the quoted pick list or Sarray() when not measuring, and
          // the pick mode.
          String cmd = String.format("selectAtom Atom(%s) %s %d",atst,atli,grMode);
          
          mGLView.setCommandsToRun(null, cmd,false);
          mAtomLabel.setVisibility(View.INVISIBLE);
          
          if( mSequenceView.isShown() )
            mSequenceView.ensureSelectionVisible();
          mGLView.atlabel=null;
          Log.v("imolview", atst);
        }
      }});
    
    
    
    mLay.addView(mAtomLabel);
        
    Log.v("imolview", "layout 6");

    if( mMenu != null )
      mMenu.setVisibility( View.INVISIBLE);
    

    mSequenceView.setVisibility(sequenceVisible? View.VISIBLE : View.GONE);
    

    mColorSelector = new ColorSelector(this);
    
    // Runs after buildMenu and after the sequence strip visibility is set, since full screen hides
    // the toolbar and strip and moves the menu button.
    if( fullScreen )
      setFullScreen(true);
    
    
    mSplash = new ImageView(this);
    mSplash.setImageResource(R.drawable.splash);
    mSplash.setBackgroundColor(Color.WHITE);
    
    
    p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    p.addRule(RelativeLayout.CENTER_IN_PARENT);
    
    mLay.addView(mSplash,p);

    setContentView(mLay);
    
    // Clearing focus and focusing the root keeps the search bar from starting focused, which would
    // show the source buttons.
    mSearchBar.clearFocus();
    
    mLay.requestFocus();
    
    Log.v("imolview", "layout 7");
  }

  /**
   * Ends in a slash so callers append a file name directly, as onStart does.
   */
  static String homeFolder()
  {
    return Environment.getExternalStorageDirectory() + "/iMolview/";
  }
  
  /**
   * Looks up a public method of this class taking one MenuItem; logs and returns null when none
   * matches. Handlers must stay public with that signature and keep names matching these strings,
   * or a null Method is stored.
   */
  static Method getMenuSelector(String name)
  {
    Method m=null;
        
    try
    {
      m = iMolviewActivity.class.getMethod(name,MenuItem.class);
    }
    catch( SecurityException e )
    {
      Log.e("imolview", "getMenuSelector SecurityException "+name);
    }
    catch( NoSuchMethodException e )
    {
      Log.e("imolview", "getMenuSelector NoSuchMethodException "+name);
    }
    return m;
  }
  
  /**
   * Shows search results. Keywords become a case-insensitive alternation, e.g. "insulin human"
   * gives (insulin|human). The first reply line is skipped; if nothing remains, a placeholder row
   * starting with a space is added, which the click and Done handlers ignore.
   */
  void updateListView(String searchHits,String keywords)
  {    
    Log.v("imolview", "updateListView");
    Pattern p=Pattern.compile("("+keywords.trim().replaceAll(" ", "|")+")",Pattern.CASE_INSENSITIVE);
    
    final SearchResultAdapter data = new SearchResultAdapter(this,android.R.layout.simple_list_item_1,p);

    int n=0;
    if( searchHits != null )
    {
      final String [] hits = searchHits.split("\n");
      
      // the first line is not a hit
      for( String t : hits )
      {
        if( n>0 )
          data.add(t);
        n++;
      }
    }
    
    // n counts every reply line, including the skipped first one.
    Log.v("imolview", "hits="+n);
    
    if( data.getCount() == 0 )
      data.add(String.format(" No hits found for '%s' ",keywords));
    
    mSearchResult.setAdapter(data);
    mSearchResult.setVisibility(View.VISIBLE);
  }
  
  /**
   * Hides keyboard and results, then queues loading the id from the current source; PDB entries
   * get the default display, other sources sticks with CPK, centered. Any open molecule editor is
   * closed.
   */
  void loadPDB(String pdbCode)
  {
    hideKeyboard();
    mSearchBar.clearFocus();
    mSearchResult.setVisibility(View.INVISIBLE);
    
    String code = String.format("loadObject \"%s\" \"%s\"\n",pdbCode,searchType());

    String s = searchType().equals("pdb") ? "cool a_\n" 
        : "display xstick cpk a_\ncenter static a_\n";
    
    mGLView.setCommandsToRun(code,s,true);

    clearMoledit();
  }

  /**
   * Hands the molfile to the native side as s_out and converts it to 3D, locally when localConvert
   * is on, then shows it with hydrogens, sticks and CPK. Unlike loadPDB it leaves the editor open.
   */
  void convertTo3d(String molfile)
  {
    hideKeyboard();
    mSearchBar.clearFocus();
    mSearchResult.setVisibility(View.INVISIBLE);

    
    nativeAssignSOUT(molfile);
    
    String code = String.format("convert3D s_out %s\n",localConvert ? "yes" :"no");
    
    String code2="GRAPHICS.hydrogenDisplay=1\ndisplay xstick cpk a_\ncenter static a_\n";
    mGLView.setCommandsToRun(code,code2,true);
    
  }

  void hideKeyboard()
  {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the search bar's window token, so the bar must be attached to the window.
    imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
  }
  
  
  
  /**
   * On the UI thread, clears the search text and shows the native info string as the hint; phones
   * ask for the variant with atTheBottom true.
   */
  static void updateInfoString()
  {
    mHandler.post(new Runnable() 
    { 
      public void run() 
      {
        mSearchBar.setText("");
        mSearchBar.setHint(nativeInfoString(!isTablet));
        instance.mGLView.updateRockingTimer(); 
      }
    });
  }
  
  static void setLastOpenedFile(String fname)
  {
    Log.v("imolview", "lastOpenFile="+fname);
    iMolviewActivity.lastOpenedFile = fname;
  }
  
  static String getLastOpenedFile()
  {
    return iMolviewActivity.lastOpenedFile;
  }
  
  /**
   * Applies the real preference named by userData, forces a graphics recompile and redraw, then
   * saves it as a Float, the type readPreferences reads with getFloat.
   */
  public void menuChangeRealPreference(MenuItem item)
  {
    setRealValue( (String) item.userData, item.val);
    iMolviewRenderer.nativeSetNeedsCompile();
    mGLView.requestRender();
    savePreference( (String) item.userData, item.val);
  }

  
  public void menuToggleDisplay(MenuItem item)
  {
    
    // item.selected is read as the current state: set sends no, clear sends yes. icSkin marks a
    // request to turn skin on.
    boolean icSkin = ((String)item.userData).equals("skin") && ! item.selected;
    
    String cmd = String.format("toggleDisplay \"%s\" %s",item.userData,item.selected ? "no" : "yes"); 
    int nsel   = nofAsGraph();
    
    // Warns when the as_graph count is 0 and nofAtoms() exceeds 100, or the count itself exceeds
    // 100. Example: 0 selected in 5000 atoms warns; 50 selected does not. Cancel or dismissing
    // sends nothing.
    if( icSkin && ((nsel==0 && nofAtoms()>100) || nsel>100) )
    {
      AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
      dlgAlert.setTitle("Warning");
      dlgAlert.setMessage("Building skin for a large object may take a long time.\nYou may select smaller part for this operation\nContinue?");
      
      DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
          if( whichButton==AlertDialog.BUTTON_POSITIVE )
            mGLView.setCommandsToRun(null,cmd,true);
        }
      }; 
      dlgAlert.setPositiveButton("OK",onClick);
      dlgAlert.setNegativeButton("Cancel",onClick);
      dlgAlert.setCancelable(true);
      dlgAlert.create().show();
    }
    else
      mGLView.setCommandsToRun(null,cmd,icSkin);

  }
  
  /**
   * userData 0, 1 or 2 picks the cancel icon at that index and the pick mode three places later.
   * Example: angle has userData 1, giving the angle cancel icon and grMode 3.
   */
  public void menuToggleMeasure(MenuItem item)
  {
    // first three: cancel button icons, last three: matching pick modes
    int [] icons = {R.drawable.pm_dist_measure_cancel, R.drawable.pm_angle_measure_cancel, R.drawable.pm_tors_measure_cancel,
                    E_DSTB.DSTB_PICK2.ordinal(),E_DSTB.DSTB_PICK3.ordinal(),E_DSTB.DSTB_PICK4.ordinal()};
    // Hides the menu so atoms can be picked at once.
    mMenu.setVisibility(View.INVISIBLE);
    
    mDistCancel.setImageResource(icons[(Integer)item.userData]);
    grMode= icons[(Integer)item.userData+3];
    
    // A view has one parent, so the button is added only when it is not already in the toolbar.
    if( mDistCancel.getParent() != mToolBar )
      mToolBar.addView(mDistCancel);
    
  }
  
  /**
   * Adds or removes atoms matching the item's title, within as2_out, to the as_graph selection.
   * For atom types a one-letter title is lowercased and longer ones get one capital, e.g. CA gives
   * a_*.//Ca*.
   */
  public void menuToggleSelection(MenuItem item)
  {
    String s="";
    boolean isAll = item.title.equals("All");
    
    switch( (Integer) item.userData )
    {
    case selRETY: s=String.format("a_*./%s*",isAll ? "" : item.title); break; //residue type 
    case selRESS: s=String.format("a_*./S%s",isAll ? "" : item.title); break;
    case selATTY: s=String.format("a_*.//%s*" ,isAll ? "" : item.title.length()==1 ? item.title.toLowerCase() : item.title.substring(0,1).toUpperCase()+item.title.substring(1).toLowerCase()); break; // atom type
    case selATNA: s=String.format("a_*.//%s",isAll ? "" : item.title); break; //atom name
    }
    
    // All sets every sibling, itself included, to the opposite of its own state, and that new
    // state decides the command.
    if( isAll )
    {
      boolean select= ! item.checked;
      
      for( MenuItem ii : item.parent.items )
        ii.setChecked(select);
    }
    else
      item.checked = ! item.checked;
    
    String cmd;
    // item.checked now holds the new state: checked adds the matching atoms, unchecked removes
    // them.
    if( item.checked )
      cmd = String.format("as_graph = as_graph | (as2_out & %s )",s);
    else
      cmd = String.format("as_graph = as_graph & ! (as2_out & %s )",s);

    mMenu.skipBuildSelectionMenu = true;
    
    mGLView.setCommandsToRun(null,cmd,false);
  }
  
  
  public void menuColorSkinByContact(MenuItem item)
  {
    // The color command is queued only when the selector calls back with a choice.
    mColorSelector.show( new Runnable(){public void run()
    {
      String cmd=String.format("colorSkinByContact as_graph %s",mColorSelector.selectedColorIcm());
      
      instance.mGLView.setCommandsToRun(null, cmd, false);
    }}, false);
  }
  
  
  public void menuColorBackground(MenuItem item)
  {
    // colorObject is decided now; the callback checks the selection again and stores
    // backgroundColor only when nothing is selected, so storePreferences keeps it.
    boolean colorObject = nofAsGraph()!=0;
    
    mColorSelector.show( new Runnable(){public void run()
      { 
        if(nofAsGraph()==0)
          backgroundColor = mColorSelector.selectedColor;
        
        String cmd=String.format("colorBackgroundOrSelection %s %s",mColorSelector.selectedColorIcm(),mColorSelector.representationString());
      
        instance.mGLView.setCommandsToRun(null, cmd, false);
      

      }}, colorObject);
  }
  
  public void menuToggleStereo(MenuItem item)
  {
    setStereo( !isStereo() );
    mGLView.requestRender();
  }
  
  public void menuChangeStereoAngle(MenuItem item)
  {
    setStereoAngle(item.val);
    mGLView.requestRender();
  }

  public void menuToggleRocking(MenuItem item)
  {
    setRocking( !isRockingOn() );
    instance.mGLView.updateRockingTimer();
  }
  
  /**
   * On, the toolbar and sequence strip hide and the menu button moves onto the root at top right;
   * off, the button returns to the end of the toolbar and both show again. Calls must alternate,
   * since the button can be added only where it is not attached.
   */
  public void setFullScreen(boolean on)
  {
    fullScreen = on;
    
    if( on )
    {
      mSequenceView.setVisibility(View.GONE);
      mToolBar.setVisibility(View.GONE);
      
      mToolBar.removeView(mMenuButton);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      mLay.addView(mMenuButton,params); 
    }
    else
    {
      mLay.removeView(mMenuButton);
      
      mToolBar.addView(mMenuButton,new LinearLayout.LayoutParams(SEARCHBAR_HEIGHT,SEARCHBAR_HEIGHT));
      mSequenceView.setVisibility(View.VISIBLE);
      mToolBar.setVisibility(View.VISIBLE);
    }
    // Keeps the menu's Full Screen item in step with the state and redraws the menu.
    if( mMenu.mFullScreenItem != null )
    {
      mMenu.mFullScreenItem.selected = fullScreen;
      mMenu.buildMenu();
    }
    mMenu.resetLayoutParams();
  }
  
  public void menuToggleFullScreen(MenuItem item)
  {
    // A visible toolbar means not yet full screen, so this flips the state.
    setFullScreen(mToolBar.isShown());
  }

  public void menuToggleLocalConvert(MenuItem item)
  {
    localConvert=item.selected;
  }
  
  public void menuChangeIntertia(MenuItem item)
  {
    Log.v("imolview", "inertia="+item.val);
    inertiaValue = item.val;
  }

  public void menuChangeFontScale(MenuItem item)
  {
    fontScale = item.val;
    mGLView.requestRender();
  }
  

  
  public void menuToggleSequenceView(MenuItem item)
  {
    sequenceVisible = item.selected;
    // GONE frees the strip's space for the GL view.
    mSequenceView.setVisibility( sequenceVisible ? View.VISIBLE : View.GONE);
  }

  public void menuToggleSequenceColorBy3D(MenuItem item)
  {
    sequenceColorBy3D = item.selected;
    mSequenceView.invalidate();
  }

  
  public void menuToggleRibbonTransparency(MenuItem item)
  {
    String cmd = String.format("set transparent ribbon %s", item.selected ? "" : "off");
     
    mGLView.setCommandsToRun(null,cmd,false);
  }
  public void menuToggleContour(MenuItem item)
  {
    // item.selected is read as the current state, so an unselected item turns contours on at the
    // current level, e.g. contourEDS yes 1.500000.
    boolean on = ! item.selected;
    
    if( on )  
      mGLView.setCommandsToRun(null,String.format(Locale.US,"contourEDS yes %f",contourSigmaLevel),nofAsGraph()>0);
    else
      mGLView.setCommandsToRun(null,"contourEDS no",false);
  }
  
  public void menuToggleHbonds(MenuItem item)
  {
    boolean on = ! item.selected;
    
    if( on )  
      mGLView.setCommandsToRun(null,String.format(Locale.US,"contourEDS yes %f",contourSigmaLevel),nofAsGraph()>0);
    else
      mGLView.setCommandsToRun(null,"contourEDS no",false);
  }
  
  
  /**
   * Stores the level and, when the first object's contour grob already exists, rebuilds it at that
   * level. Example: first object 1abc gives g_m_1abc, rebuilt only when fnimna returns T_VAGROB's
   * code.
   */
  public void menuChangeSigmaLevel(MenuItem item)
  {
    contourSigmaLevel = item.val;

    String obli[] = getObjects();
    if( obli.length !=0 )
    {
      String gname = String.format("g_m_%s",obli[0]);
      
      if( fnimna(gname) == E_IMWDTY.T_VAGROB.getOrdinal() )
      {
        String cmd = String.format(Locale.US,"make grob %s Select(a_// '_CONTOUR') %f header ",gname,contourSigmaLevel);
        
        mGLView.setCommandsToRun(null,cmd,true);
      }
    }
  }
  
  public void menuChangeNeighbourRadius(MenuItem item)
  {
    neighbourRadius = item.val;
    // Rewrites the stored command so the next tap on Neighbours uses the new radius.
    mMenu.root.itemByTitle("Misc").itemByTitle("Neighbours").userData = neighboursCommand();
  }
  
  // Numbers in commands take the engine's decimal point, whatever the device's locale.
  static String neighboursCommand()
  {
    // Example: radius 5 gives a command ending in 5.000000.
    return String.format(Locale.US,"selectNeighours %f",neighbourRadius);
  }
  
  /**
   * Asks for a code, prefilled with the first loaded object's name, and queues loadEDSweb with it
   * on OK; Cancel or dismissing does nothing.
   */
  public void menuLoadEDS(MenuItem item)
  {
    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

    dlgAlert.setTitle("Question");
    dlgAlert.setMessage("PDB Code");
    
    final EditText input = new EditText(this);
    dlgAlert.setView(input);
    
    String obli[] = getObjects();
    if( obli.length > 0 )
      input.setText(obli[0]);
      
    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int whichButton) 
      {
        if( whichButton==AlertDialog.BUTTON_POSITIVE )
          mGLView.setCommandsToRun(null,String.format("loadEDSweb \"%s\"",input.getText()),true);
      }
    }; 
    dlgAlert.setPositiveButton("OK",onClick);
    dlgAlert.setNegativeButton("Cancel",onClick);
    dlgAlert.setCancelable(true);
    dlgAlert.create().show();
  }
  
  public void menuOpenURL(MenuItem item)
  {
    // userData is the url set by buildSlides; it opens in an outside browsable app.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) item.userData));
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    instance.startActivity(intent);
  }
  
  public void menuShowInfo(MenuItem item)
  {
    showHtml((String) item.userData,true);
  }
  
  public void menuHelp(MenuItem item)
  { 
    showHtmlResource(R.raw.quickreflite,true);
  }
  
  /**
   * The editor page is built once and kept; later calls only show its container again, found
   * through the web view's tag.
   */
  public void menuMoledit(MenuItem item)
  { 
    hideKeyboard();
    
    if( mMoledit==null )
      mMoledit = showHtmlResource(R.raw.medit,false);
    
    View parent = (View) mMoledit.getTag();
    parent.setVisibility(View.VISIBLE);
  }
  
  /**
   * Reads a raw resource into a string and shows it with showHtml. Each 1024-byte chunk is decoded
   * as ISO-8859-1, one char per byte, so chunk borders never split a character. A read error keeps
   * what was read so far.
   */
  public WebView showHtmlResource(int rid, boolean showCloseButton)
  {
    InputStream ins;
    
    ins = getResources().openRawResource(rid);
    
    byte buf[] = new byte[1024];
    int  len;
    String html="";
    
    try( ins )
    {
      while( (len=ins.read(buf)) > 0 )
        try
        {
          html +=new String(buf,0,len,"ISO-8859-1");
        }
        catch( UnsupportedEncodingException e )
        {
          break;
        }
    }
    catch(IOException e)
    {
    }
    
    
    return showHtml(html,showCloseButton);
  }
  
  /**
   * Adds a full-size overlay on the root: a web view with JavaScript and the "Android" bridge,
   * plus a Close button when asked. The container is the tag of both web view and button, which is
   * how they, menuMoledit and clearMoledit find and remove it. Returns the web view.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public WebView showHtml(String html,boolean showCloseButton)
  {
    LinearLayout vlay = new LinearLayout(this);
    vlay.setOrientation(LinearLayout.VERTICAL);
    vlay.setBackgroundColor(Color.LTGRAY);

    WebView web = new WebView(this);
    
    vlay.addView(web,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,0.9f));

    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new WebAppInterface(web), "Android");

    web.loadDataWithBaseURL("blarg://ignored", html, "text/html", "utf-8", "");
    
    // Links open in an outside app; returning true keeps the web view on its page.
    web.setWebViewClient(new WebViewClient() 
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) 
      {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        instance.startActivity(intent);
        
        return true;
      }
      
      @Override
      public void onPageFinished(WebView view, String url) 
      {
        // the molecule editor page starts with the current ligand
        if( ! showCloseButton )
        {
          String smi = getLigandMolfile();
          // An empty ligand falls back to a fixed string, so the editor always gets input.
          if( smi.length()==0 )
            smi="c1ccccc1";
          web.loadUrl( String.format("javascript:moledit.importFromString(\"%s\");",smi));
        }
      }
     } );

    web.setTag(vlay);
    
    if( showCloseButton)
    {
      Button b = new Button(this);
      b.setText("Close");
      
      b.setTag(vlay);
      
      b.setOnClickListener(new View.OnClickListener()
      { public void onClick(View button)
        { 
          View parent = (View) button.getTag();
          mLay.removeView(parent);
        }});

      vlay.addView(b,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    }
    
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    p.addRule(RelativeLayout.CENTER_IN_PARENT);
    mLay.addView(vlay,p);
    
    return web;
  }
  
  /**
   * Removes the editor overlay and forgets it, so the next menuMoledit builds a new page that
   * imports the current ligand.
   */
  public void clearMoledit()
  {
    if( mMoledit != null )
    {
      View parent = (View) mMoledit.getTag();
      mLay.removeView(parent);
      mMoledit = null;
    }
  }
  
  /**
   * Runs the command in userData. Commands that clear or open a scene (delete all, openFile) and
   * showRunProgress items also close the editor and pass true as last argument; picks are dropped
   * in all cases.
   */
  public void menuRunCommands(MenuItem item)
  {
    String cmd = (String) item.userData;
    boolean clearAll = cmd.contains("delete all") || cmd.contains("openFile") || item.showRunProgress;
    
    pickedAtoms.clear();
    
    if( clearAll )
      clearMoledit();
    
    mGLView.setCommandsToRun(null,cmd,clearAll);
  }
  
  /**
   * The parent menu's userData names the preference, the item's userData is the chosen index.
   * Hydrogen display needs a redisplay command; the others only need a recompile and redraw. The
   * index is saved as Integer, matching readPreferences.
   */
  public void menuSetPreference(MenuItem item)
  {
    Log.v("imolview", item.parent.userData+"="+item.userData);
    
    setPreferenceCurrent((String) item.parent.userData, (Integer) item.userData);
    
    if( "GRAPHICS.hydrogenDisplay".equals(item.parent.userData) )
      mGLView.setCommandsToRun(null,"display hydrogen",false);
    else
    {
      iMolviewRenderer.nativeSetNeedsCompile();
      mGLView.requestRender();
    }
    
    savePreference( (String) item.parent.userData, (Integer) item.userData);
  }
  
  public void rateIt(MenuItem item)
  {
     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torvirio.imolview"));
     instance.startActivity(intent);
  }
  
  /**
   * Called from onPause with the keys onCreate reads. lastOpenedFile and backgroundColor are
   * written only when non-null, otherwise the stored value stays; the stereo angle comes from the
   * native side. commit writes synchronously.
   */
  void storePreferences()
  {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    
    if( lastOpenedFile != null )
      editor.putString("lastOpenedFile", lastOpenedFile);
    if( backgroundColor != null )
      editor.putInt("backgroundColor", backgroundColor);
    
    editor.putFloat("inertiaValue", inertiaValue);
    editor.putFloat("fontScale", fontScale);
    editor.putFloat("neighbourRadius", neighbourRadius);
    editor.putBoolean("sequenceVisible", sequenceVisible);
    editor.putBoolean("fullScreen", fullScreen);
    editor.putBoolean("sequenceColorBy3D", sequenceColorBy3D);
    
    editor.putFloat("stereoAngle", stereoAngle());
    
    editor.putBoolean("localConvert", localConvert);
    
    editor.commit();
  }
  
  /**
   * Saves one value by its runtime type; any other type leaves the store unchanged.
   */
  void savePreference(String name,Object value)
  {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    
    if( value instanceof Integer )
      editor.putInt(name, (Integer)value);
    else if( value instanceof Float )
      editor.putFloat(name, (Float)value);
    else if( value instanceof String )
      editor.putString(name, (String)value);

    editor.commit();
  }
  
  void updateLayout()
  {
  }
  
  /**
   * Judges by window size: width not greater than height counts as portrait, so a square display
   * is portrait.
   */
  public int getScreenOrientation()
  {
      Display display = getWindowManager().getDefaultDisplay();
      Point displaySize = new Point();
      display.getSize(displaySize);

      return displaySize.x <= displaySize.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * Resizes the menu and, on tablets, shows the HTML pane only in landscape when native pages
   * exist; then asks an open editor page to resize itself.
   */
  @Override  
  public void onConfigurationChanged(Configuration newConfig)
  {
    Log.v("imolview", "onConfigurationChanged");
    
    super.onConfigurationChanged(newConfig);
    mMenu.resetLayoutParams();
    
    if( mHtml != null )
    {
      mHtml.setVisibility( haveHtmls() && newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
      
      mSequenceView.setVisibility( (!mToolBar.isShown() || mHtml.isShown() ) ? View.GONE : View.VISIBLE);
    }
    if( mMoledit != null)
      mMoledit.loadUrl("javascript:updateSize();");
  }  
  
  // a space in urlstr separates the url from POST parameters
  public static byte[] readHttp_callback(String urlstr)
  { 
    Log.v("imolview", "readHttp_callback:"+urlstr);
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    
    byte bs[] = null;
    
    // Any failure, from a bad url to an HTTP error raised by getInputStream, is swallowed and the
    // method returns null, so callers must treat null as no data.
    try
    {
      String urlParameters = "";
      // Splits at the first space: for "U a=1&b=2" the request goes to U as a form POST with body
      // a=1&b=2; without a space it is a plain GET.
      int p = urlstr.indexOf(' ');
      if( p != -1 )
      {
        urlParameters = urlstr.substring(p+1);
        urlstr = urlstr.substring(0,p);
      }
      URL                 url = new URL(urlstr);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      
      if( urlParameters.length() != 0 )
      {
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));

        conn.setDoInput(true);
        conn.setDoOutput(true);

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

        // The response code is only logged; the body is read below either way.
        int rc = conn.getResponseCode();
        Log.v("imolview", "rc="+rc);
      }

      InputStream in = new BufferedInputStream(conn.getInputStream());

      int sz;
      byte [] buf = new byte[1024];
      
      while( (sz=in.read(buf))>0 )
        out.write(buf, 0, sz);
      
      bs=out.toByteArray();
    }
    catch(Exception e)
    {
    }
    
    return bs;
  }  
  
  /**
   * Asks for a redraw only once an activity exists; before onCreate it does nothing.
   */
  public static void reanderRequestCallBack()
  {
    if( instance != null )
    {
      Log.v("imolview", "reanderRequestCallBack");
      instance.mGLView.requestRender();
    }
  }
  
  /**
   * Takes a file or content uri from the launching intent. A path that is not an existing file is
   * copied through the content resolver into the home folder, named by its last path segment plus
   * an extension from the MIME type when it has none. On failure lastOpenedFile becomes empty.
   */
  @Override
  public void onStart() 
  {
      super.onStart();
      
      Log.v("imolview", "onStart");
      
      Intent intent = getIntent();
      
      if( intent != null)
      {
        Log.v("imolview", "intent="+intent.toString());
        Uri data = intent.getData();
        
        if( data != null)
        {
          lastOpenedFile = data.getPath();
          
          if( ! (new File(lastOpenedFile)).exists() )
          {
            // copy the shared content into the documents folder
            ContentResolver cr = getApplicationContext().getContentResolver();
            try( InputStream in = cr.openInputStream(data) )
            {
              Log.v("imolview", data.getPathSegments().toString());
              String fname = homeFolder() + data.getLastPathSegment();
              String type = intent.getType() != null ? intent.getType() : "";
              
              // Example: a last segment 42 with type chemical/x-pdb is saved as 42.pdb; unknown
              // types get .icb.
              if( MimeTypeMap.getFileExtensionFromUrl(fname).length()==0 )
              {
                if( type.equals("chemical/x-pdb") || type.equals("text/plain"))
                  fname += ".pdb";
                else if( type.equals("chemical/x-mol2"))
                  fname += ".mol2";
                else if( type.equals("chemical/x-mol"))
                  fname += ".mol";
                else
                  fname += ".icb";
              }
              
              // Names that resolve outside the home folder, such as ones with "..", are rejected
              // and end in the FileNotFoundException handler.
              String baseDir = new File(homeFolder()).getCanonicalPath() + File.separator;
              if( ! new File(fname).getCanonicalPath().startsWith(baseDir) )
                throw new FileNotFoundException(fname);
              
              try( FileOutputStream out = new FileOutputStream(fname) )
              {
                byte []buffer = new byte[1024];
                
                for(int   len = in.read(buffer); len != -1; len = in.read(buffer)) 
                  out.write(buffer, 0, len);
              }
              
              lastOpenedFile=fname;
            }
            catch (FileNotFoundException e)
            {
              lastOpenedFile="";
              Log.v("imolview", "FileNotFoundException");
            }
            catch (IOException e)
            {
              lastOpenedFile="";
              Log.v("imolview", "IOException");
            }
          }
          
          Log.v("imolview", "got data: " + lastOpenedFile);
          
          iMolviewActivity.doStartup = true;
        }
      }
  }
  
  /**
   * Order matters: instance first so static helpers work; then preferences and screen metrics,
   * which createLayout sizes views from; then unpacked resources, native start and the macros run,
   * all before createLayout and buildMenu query the native side.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.v("imolview", "onCreate: "+Build.DISPLAY);
    
    instance = this;
    
    super.onCreate(savedInstanceState);

    iMolviewActivity.doStartup = true;
    
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    lastOpenedFile      = settings.getString(   "lastOpenedFile",null); 
    backgroundColor     = settings.getInt(      "backgroundColor",0xFF6E6E6E); 
    iMolviewActivity.inertiaValue     = settings.getFloat(    "inertiaValue",0.9f);
    iMolviewActivity.fontScale        = settings.getFloat(    "fontScale",0.9f); 
    iMolviewActivity.neighbourRadius  = settings.getFloat(    "neighbourRadius",neighbourRadius); 
    iMolviewActivity.sequenceVisible  = settings.getBoolean(  "sequenceVisible",true); 
    iMolviewActivity.sequenceColorBy3D= settings.getBoolean(  "sequenceColorBy3D",false); 
    iMolviewActivity.fullScreen       = settings.getBoolean(  "fullScreen",false); 
    iMolviewActivity.localConvert     = settings.getBoolean(  "localConvert",false);
    
    // Assigns the static field, not the native method of the same name; the value reaches the
    // native side through setStereoAngle after nativeInit.
    stereoAngle       = settings.getFloat(    "stereoAngle",3f);
    
    Log.v("imolview", "lastOpenedFile="+lastOpenedFile );

    DisplayMetrics metrics = new DisplayMetrics();
    Display display = getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    
    DENSITY =  metrics.density;
    // screen diagonal in inches
    isTablet = Math.sqrt(Math.pow(metrics.widthPixels/metrics.xdpi,2)+Math.pow(metrics.heightPixels/metrics.ydpi,2)) >=6.0;
    SEARCHBAR_HEIGHT = (int)(50*DENSITY);
    
    // Phones stay in portrait; tablets rotate, which the HTML pane relies on.
    if( ! isTablet )
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
    unpackResources();
    nativeInit();
    
    nativeCallFile("_macros",true);
    
    Log.v("imolview", "before layout");
    setStereoAngle(stereoAngle);
    createLayout();
    Log.v("imolview", "after layout");

  }
  
  
  
  @Override
  protected void onPause() 
  {
      super.onPause();

      // Settings are stored, timers stopped and the session written before the GL view pauses.
      storePreferences();
      
      mGLView.cancelAllTimer();
      
      nativeCallString("writeCurrentSession\n",true);
      
      iMolviewRenderer.nativeGdone();
      
      mGLView.onPause();
      
      Log.v("imolview", "onPause");
  }
  
  @Override
  protected void onResume() 
  {
      super.onResume();
      mGLView.onResume();
      Log.v("imolview", "onResume");
  }
  
  @Override
  protected void onDestroy() 
  {
      super.onDestroy();
      Log.v("imolview", "onDestroy");
  }
  
  @Override
  public void onBackPressed()
  {
    // Back closes one layer per press: the result list, then each submenu level up to the root,
    // then the menu, and only then the default behavior.
    if( mSearchResult.isShown() )
      mSearchResult.setVisibility(View.INVISIBLE);
    else if( mMenu != null && mMenu.isShown() )
    {
      if( mMenu.current.parent != null )
      {
        mMenu.current = mMenu.current.parent;
        mMenu.buildMenu();
      }
      else
        mMenu.setVisibility(View.INVISIBLE);
    }
    else
      super.onBackPressed();
  }
 
  /**
   * Copies a raw resource into the app's files folder under fname, replacing any old file; returns
   * false when the file cannot be opened or a copy error occurs.
   */
  boolean resourceToFile(int id, String fname)
  {
    InputStream ins   = getResources().openRawResource(id);
    FileOutputStream fos;

    boolean ok=false;

    try
    {
      fos = new FileOutputStream(getFilesDir().toString()+"/"+fname);
    }
    catch (FileNotFoundException e1)
    {
      return ok;
    }
    
    byte [] buffer = new byte[1024];
    int size;
    
    try{
      
      while ((size = ins.read(buffer, 0, 1024)) >= 0) 
      {
        fos.write(buffer, 0, size);
      }
      
      ins.close();
      fos.close();
      
      ok = true; 
    }
    catch (IOException e)
    {
      
    }
    return ok;
  }
  
  /**
   * Runs on every onCreate, rewriting the bundled sample objects, macros, template and startup
   * files, then gives the native side the files, documents and cache folders, each ending in a
   * slash.
   */
  void unpackResources()
  {
    resourceToFile(R.raw.insulin,"insulin.ob");
    resourceToFile(R.raw.pdb1xbb,"pdb1xbb.ob");
    resourceToFile(R.raw.pdb3odu,"pdb3odu.ob");
    resourceToFile(R.raw._macros,"_macros");
    resourceToFile(R.raw.template_3d,"template_3D.sdf");
    resourceToFile(R.raw._startup,"_startup");
    
    
    Log.v("imolview", getFilesDir().toString());
    Log.v("imolview", "sdcard="+Environment.getExternalStorageDirectory());
        
    getCacheDir();
    
    mDocumentsDir = Environment.getExternalStorageDirectory() + "/iMolview/";
    
    nativeSetupDirs(getFilesDir().toString()+"/",mDocumentsDir,getCacheDir().toString()+"/");
  }
  
  public static native String nativeInfoString(boolean atTheBottom);
  
  public static native String[] getHtmls();
  public static native String[] getHtmlNames();
  public static native int gfmask(String objectNames);
  
  public static native boolean haveHtmls();
  public static native int getCurrentSlide();
  public static native String [] getSlides();
  
  public static native String [] getExternalRefs();
  public static native String getPdbHeader();
  public static native String [] getObjects();
  
  /**
   * Returns a kind code that menuChangeSigmaLevel compares with E_IMWDTY.getOrdinal().
   */
  public static native int fnimna(String varname);
  public static native S_FILTER_CATEGORY[] filterSelection(boolean objects);  
  public static native int transparentMask();
  
}
