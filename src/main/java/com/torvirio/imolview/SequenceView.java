/*
 * Shows one molecule at a time as a horizontally scrolling strip of one-letter residues with a
 * numbered ruler, with a row of tab buttons below it, one per molecule from
 * iMolviewActivity.getMolecules(). Each tab keeps its own residue range in a TabInfo. A long press
 * on the strip starts a range, dragging extends it or moves an end handle, and lifting sends an
 * as_graph command to the GL view. While a range is being made, scrolling is off and the scroll
 * view hands touches to the drawing view in content coordinates.
 */
package com.torvirio.imolview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class SequenceView extends LinearLayout{
  /**
   * Scroll container that scrolls normally, or forwards every touch to the sequence drawing while
   * scrollEnabled is false.
   */
  class SeqHorizontalScrollView extends HorizontalScrollView{
        
    SeqHorizontalScrollView (Context c) {
      super(c);
    }
    
    int xOffset(){
      return computeHorizontalScrollOffset();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      boolean res=false;
      Log.v("imolview","scroll onTouchEvent scrollEnabled = "+scrollEnabled);
      if(scrollEnabled){
        // Any event that reaches the scroll view itself while scrolling is on cancels a pending
        // long press, so a scroll gesture never turns into a selection.
        cancelHold();
        res = super.onTouchEvent(event);
      }else{
        Log.v("imolview","pass event. offs = "+computeHorizontalScrollOffset());
        // Shift x by the scroll offset so seq sees content coordinates; with an offset of 300 px,
        // a touch at x=50 arrives as x=350.
        event.setLocation(event.getX()+computeHorizontalScrollOffset(), event.getY());
        res=seq.onTouchEvent(event);
      }
      return res;
    }
  }
 
  /**
   * Draws the current tab's ruler, residues and selection, and turns touches into selection
   * ranges.
   */
  class SequenceDraw extends View{
    
    float holdX;
    float holdY;
   
    Paint mPaint = null;
    final float fontSize = DIP.v(25);
    Typeface mFont;
    
    Bitmap left;
    Bitmap right;
    
    /**
     * Palette indices passed to iMolviewRenderer.getColor for each secondary-structure code that
     * onDraw reads from dssp.
     */
    static final int alphaRibbonColor = 4;
    static final int coilRibbonColor = 5;
    static final int piRibbonColor = 3;
    static final int betaRibbonColor =9;
    static final int threetenRibbonColor =8;
    
    /**
     * Which selection end a drag moves: -1 for selStart, 1 for selEnd, 0 when no handle was
     * grabbed.
     */
    int moveMargin;
    
    SequenceDraw(Context c){
      super(c);
      mPaint = new Paint();
      mFont = Typeface.MONOSPACE;
      mPaint.setTypeface(mFont);
      mPaint.setTextSize(fontSize);
      mPaint.setAntiAlias(true);
      mPaint.setStyle(Paint.Style.FILL);
      mPaint.setStrokeWidth(2);     //тонкие линии!
      
      Rect r = new Rect();
      mPaint.getTextBounds("A", 0,1,r);
      // The metrics are stored in the outer view, where xOffsetByPos and posInSequenceByX read
      // them, so they stay zero until this constructor has run.
      charWidth = r.width();
      charHeight = r.height();
      margin = DIP.i(5);
      
      // Leaves about 1.7 character heights above the letters' baseline for the ruler, its number
      // labels and the handle bitmaps.
      textBaseline = (int)(margin+charHeight*1.7);
      
      // Both ends use the same handle bitmap, and the left one's size is also used to place the
      // right one.
      left=BitmapFactory.decodeResource(getResources(),R.drawable.pm_handle); 
      right=BitmapFactory.decodeResource(getResources(),R.drawable.pm_handle);
      Log.v("imolview", "chaw="+charWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int l=0;
      // With no tabs, l stays 0 and the width is just the two margins.
      if(currentTab<tabCount()){
        if(mlli[currentTab].hasSequence()){
          // One cell per residue, one per ten residues for ruler ticks, plus one: 95 residues give
          // 95+9+1 = 105 cells.
          l = seqLength()+seqLength()/10+1;
        }else{
          // Without a sequence only the name string nalr is drawn, one cell per character.
          l = mlli[currentTab].nalr.length();
        }
      }     
      setMeasuredDimension(charWidth*l+ margin*2, (int)(charHeight*2.5)+margin*2);
    }
    
    /**
     * Runs on the UI thread, posted by the hold timer.
     */
    void startSelection(float x, float y){
      // With scrolling off, the scroll view forwards later moves here instead of scrolling.
      scrollEnabled=false;
      TabInfo t = buttons.get(currentTab);
      Log.v("imolview","sel start x="+x);
      // Both ends start on the pressed residue, so selEnd != -1 now marks a one-residue range.
      t.selStart=t.selEnd=posInSequenceByX(x);
      Log.v("imolview","start selection");
    }
    
    void showSeqLabelAt(int pos){
      RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT); 
      // Screen x of the residue within the visible strip, so the label follows scrolling.
      params.leftMargin=xOffsetByPos(pos);
      params.topMargin=iMolviewActivity.mSequenceView.getTop();
      iMolviewActivity.mAtomLabel.setLayoutParams(params);
      iMolviewActivity.mAtomLabel.setText(mlli[currentTab].reli[pos].asLabelString());
      iMolviewActivity.mAtomLabel.setVisibility(View.VISIBLE);
    }
    
    void hideSeqLabel(){
      iMolviewActivity.mAtomLabel.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Only proteins and nucleotides accept touches. Other types return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      boolean res=false;
      if(mlli[currentTab].ty==S_ML.E_AMINO || mlli[currentTab].ty==S_ML.E_NUCL){
        final TabInfo t = buttons.get(currentTab);      
        res = true;
        switch(event.getAction()){
          case MotionEvent.ACTION_DOWN:
            cancelHold();
            moveMargin=0;
            // A press above the letters, in the handle band, while a range exists grabs whichever
            // end lies within one residue of it.
            if(t.selEnd!=-1 && event.getY()<=textBaseline-charWidth/2){ // check margins
              // selStart is tried first, so on a one- or two-residue range a press near both ends
              // drags the start.
              if( Math.abs(t.selStart-posInSequenceByX(event.getX())) <=1 ){
                moveMargin=-1;
                scrollEnabled=false;
              }else if ( Math.abs(t.selEnd-posInSequenceByX(event.getX())) <=1 ){
                scrollEnabled=false;
                moveMargin=1;
              }
            }
            if(moveMargin==0){      
              final Timer timer = holdTimer = new Timer();
              holdX=event.getX();
              holdY=event.getY();
              // Long press: after 1 s without a cancel, start a one-residue selection. Both are
              // posted to the main handler because views may only be changed on the UI thread,
              // and a lift or move that came first has cancelled the hold.
              holdTimer.schedule(new TimerTask(){
                @Override
                public void run(){
                  iMolviewActivity.mHandler.post(new Runnable(){
                    public void run(){
                      if(holdTimer!=timer) return;
                      startSelection(holdX,holdY);
                      showSeqLabelAt(t.selStart);
                    }
                  });
                }
              },1000);
            }
            break;
          case MotionEvent.ACTION_MOVE:
            // A grabbed handle follows the finger; the ends may cross, which onDraw absorbs by
            // taking min and max.
            if(moveMargin!=0){
              switch(moveMargin){
                case -1:
                  t.selStart=posInSequenceByX(event.getX());
                  Log.v("imolview","move start="+t.selStart);
                  showSeqLabelAt(t.selStart);
                  break;
                case 1:
                  t.selEnd=posInSequenceByX(event.getX());
                  showSeqLabelAt(t.selEnd);
                  break;
              }
              invalidate();
              return true;
            }
            // After a long press, moves extend the range from the fixed selStart.
            if(!scrollEnabled){
              invalidate();
              t.selEnd=posInSequenceByX(event.getX());
              showSeqLabelAt(t.selEnd);
            }else{
              // Until the hold fires, drifting more than 4 px on either axis cancels it.
              if(Math.abs(holdX-event.getX())>4 || Math.abs(holdY-event.getY())>4){
                cancelHold();
              }
            }
            break;
          case MotionEvent.ACTION_UP:
            // scrollEnabled is false here only if a range was started or a handle grabbed; a plain
            // tap or an unfired hold sends nothing.
            if(!scrollEnabled){
              // A handle drag has already set its end during the moves.
              if(moveMargin==0)
                t.selEnd=posInSequenceByX(event.getX());
              // An empty label from resRangeLabel sends no command.
              String selst = mlli[currentTab].resRangeLabel(t.selStart, t.selEnd);
              if(selst.length()>0)
                iMolviewActivity.instance.mGLView.setCommandsToRun(null, String.format("as_graph = Atom( %s ) ",selst), false);
            }
            // Reset for the next gesture; cancelHold also turns scrolling back on.
            moveMargin=0;
            cancelHold();
            hideSeqLabel();
            break;
          case MotionEvent.ACTION_OUTSIDE:
            break;            
        }
      }
      return res;      
    }
    
    @Override
    protected void onDraw(Canvas canvas){
      if(currentTab<tabCount()){      
        float x = margin;
        TabInfo t = buttons.get(currentTab);
        // fr and to order the ends, since dragging can put selEnd before selStart.
        int fr = Math.min(t.selStart, t.selEnd);
        int to = Math.max(t.selStart, t.selEnd);
        if(!mlli[currentTab].hasSequence()){
          mPaint.setColor(Color.BLACK);
          canvas.drawText(mlli[currentTab].nalr, x, textBaseline, mPaint);
        }else{
          // The ruler runs through the upper band, half a character height below the top margin.
          rulerBaseline = margin+charHeight/2;
          for( int i=0; i<mlli[currentTab].reli.length; i++){
            mPaint.setColor(Color.BLACK);
            // Every tenth residue gets an extra cell holding a tick and its residue number nu;
            // residue 0 gets only half a cell and no number, and onMeasure reserves room for these
            // cells.
            if( (i % 10) == 0){
              canvas.drawLine( x,rulerBaseline, x+ (i!=0 ? charWidth:charWidth/2) ,rulerBaseline, mPaint);
              float xx=x;
              if(i!=0) xx+=(charWidth/2);
              canvas.drawLine( xx, rulerBaseline,xx,rulerBaseline+charHeight/4,mPaint);
              mPaint.setTextSize(fontSize/3);
              if(i!=0){
                String lbl = String.format("%d", mlli[currentTab].reli[i].nu); 
                // Centre the number on the tick.
                if(i!=0) xx-=mPaint.measureText(lbl)/2;
                canvas.drawText(lbl, xx, rulerBaseline-margin, mPaint);
              }
              x += ((i==0)?(charWidth/2):charWidth);
            }
            int c;
            boolean icUnderline;
            // DSSP-style codes pick the palette colour; helix and strand codes also get an
            // underline, '-' is light grey, and any other code uses the coil colour.
            switch(mlli[currentTab].reli[i].dssp){
              case 'H': 
              case 'Y': c = iMolviewRenderer.getColor(alphaRibbonColor);  icUnderline=true; break;
              case 'I': c = iMolviewRenderer.getColor(piRibbonColor); icUnderline=true; break; 
              case 'L': 
              case 'P': 
              case 'E': 
              case 'B': c = iMolviewRenderer.getColor(betaRibbonColor); icUnderline=true; break; 
              case 'G': c = iMolviewRenderer.getColor(threetenRibbonColor); icUnderline=true; break;
              case '-': c=Color.LTGRAY; icUnderline=false; break;
              default: c = iMolviewRenderer.getColor(coilRibbonColor); icUnderline=false; break; 
            }
            // With 3D colouring, the residue's kr RGB is used at full alpha; pure white becomes
            // grey so it stays visible on the white strip.
            if(iMolviewActivity.sequenceColorBy3D && mlli[currentTab].reli[i].dssp!='-'){
              c=0xFF000000 | mlli[currentTab].reli[i].kr;
              if(c==0xFFFFFFFF) c=Color.GRAY;
            }
            canvas.drawLine( x,rulerBaseline, x+charWidth ,rulerBaseline, mPaint);
            // Residues with msat set, or inside the current range, get a pale blue box behind the
            // letter.
            if( (mlli[currentTab].reli[i].msat!=0) ||
                (t.selEnd!= -1 && i>=fr && i<=to)
                ){
              mPaint.setColor(Color.rgb(200,200,255));
              canvas.drawRect(x, textBaseline-charHeight-margin, x+charWidth,textBaseline+margin, mPaint);             
            }
            mPaint.setTextSize(fontSize);
            // Alpha is dropped, so the letter is drawn opaque.
            mPaint.setColor(Color.rgb(Color.red(c), Color.green(c), Color.blue(c)));
            canvas.drawText(mlli[currentTab].reli[i].asString(), 0,1, x, textBaseline, mPaint);
            if(icUnderline){
              canvas.drawLine( x,textBaseline+charHeight/4, x+charWidth ,textBaseline+charHeight/4, mPaint);                
            }
            if(t.selEnd!= -1){
              mPaint.setColor(Color.rgb(0,120,255));
              int yy=DIP.i(10);
                // Handles stand at the left edge of fr and the right edge of to, each with a line
                // down past the letters; when fr equals to, the exclusive checks draw only the
                // left one.
                if (i == fr){
                    int xx=(int) (x-left.getWidth()*0.5);
                    canvas.drawBitmap(left, xx, rulerBaseline-yy, mPaint);
                    canvas.drawLine(left.getWidth()/2+xx, rulerBaseline-yy+left.getHeight(), left.getWidth()/2+xx, textBaseline+yy, mPaint);
                }else if(i == to){
                    int xx=(int) (charWidth+x-left.getWidth()*0.5);
                    canvas.drawBitmap(right, xx, rulerBaseline-yy, mPaint);
                    canvas.drawLine(left.getWidth()/2+xx, rulerBaseline-yy+left.getHeight(), left.getWidth()/2+xx, textBaseline+yy, mPaint);
                }               
            }

            x +=charWidth;
          }        
        }
      }
    }    
  }

  /**
   * Per-tab state: the button and the selected residue range, where selEnd of -1 means no range
   * and selStart is then not used for drawing or handles.
   */
  class TabInfo{
    Button b=null; //must be not null
    int selStart=0;
    int selEnd=-1; 
    
    TabInfo(Button bb){b=bb;}
    
    void clearSelRange(){
      selStart=0;
      selEnd=-1;
    }
  };
  
  int charHeight;  //text metrics
  int charWidth;
  int margin;
  int textBaseline;
  int rulerBaseline;
  HorizontalScrollView tabscroll=null;
  SeqHorizontalScrollView seqscroll=null;
  
  
  /**
   * Index into both mlli and buttons.
   */
  int currentTab=0;
  
  LinearLayout tabs;
  SequenceDraw seq;
  
  SequenceView(Context c){
    super(c);
    this.setOrientation(LinearLayout.VERTICAL); 
    buttons=new ArrayList<SequenceView.TabInfo>();
    
    // The sequence strip is added first, so it sits above the tab row.
    seqscroll = new SeqHorizontalScrollView(getContext());
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    p.setMargins(0, 0, 0, 0);
    addView(seqscroll,p);
    
    seq = new SequenceDraw(getContext());
    seqscroll.addView(seq);
    
    tabscroll = new HorizontalScrollView(getContext());
    LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    p1.setMargins(0, 0, 0, 0);
    addView(tabscroll,p1);
    
    tabs = new LinearLayout(getContext());
    tabs.setOrientation(LinearLayout.HORIZONTAL);
    tabscroll.addView(tabs);
    
    this.setBackgroundColor(Color.LTGRAY);
    seqscroll.setBackgroundColor(Color.WHITE);
    
    // Needs seq and tabs to exist, so it runs last.
    update();
  }
  
  /**
   * False while a range is being made or a handle dragged; SeqHorizontalScrollView then forwards
   * touches to seq instead of scrolling.
   */
  boolean scrollEnabled=true;
  /**
   * Pending long-press timer of the strip, or null when none is waiting.
   */
  Timer holdTimer=null;
  
  /**
   * Stops any pending long press and leaves selection mode, redrawing if that mode was on; a
   * second call has no further effect.
   */
  void cancelHold(){
    if(holdTimer!=null)
      holdTimer.cancel();
    holdTimer=null;
    if(!scrollEnabled){
      Log.v("imolview","stop selection");
      invalidate();
    }
    scrollEnabled=true;      
  }
  
  /**
   * Screen x of residue p in the visible strip, counting one ruler cell per ten residues: p=23
   * gives margin+25*charWidth minus the scroll offset.
   */
  int xOffsetByPos(int p){
    return margin+(p/10+p)*charWidth-seqscroll.xOffset();
  }
  
  /**
   * Maps content x back to a residue index clamped to the sequence: x-margin=25*charWidth gives
   * cell 25, less 25/11+1=3 ruler cells, so residue 22.
   */
  int posInSequenceByX(float x){
    int p = (int) ( (x-margin)/charWidth);
    p-= p/11+1;
    if(p<0) p=0;
    if(p>=mlli[currentTab].reli.length) p=mlli[currentTab].reli.length-1;        
    return p;
  }
  
  /**
   * Creates the button for molecule pos: a tap switches tabs or toggles display, and a 1 s hold
   * toggles the molecule in as_graph.
   */
  Button addTab(String label, final int pos){
    Button b = new Button(getContext());
    b.setTag(pos);
    b.setOnTouchListener(new OnTouchListener()
    {
      // This listener's own hold state, separate from the strip's.
      float holdX,holdY;
      Timer holdTimer=null;
      
      // Long press on a tab: removes this molecule from as_graph if it is selected, else adds it.
      // Ending holdTimer makes the following ACTION_UP do nothing.
      public void selectMol(Button b){
        cancelHold();
        String cmd;
        if(mlli[pos].msat!=0){
          cmd=String.format("as_graph = as_graph & ! %s", mlli[pos].mlst);
        }else{
          cmd=String.format("as_graph = as_graph | %s",mlli[pos].mlst);
        }
        iMolviewActivity.instance.mGLView.setCommandsToRun(null, cmd, false);
      }

      // cancels only this tab's long-press timer
      void cancelHold(){
        if(holdTimer!=null){
          holdTimer.cancel();
          holdTimer=null;
        }
      }

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
          case MotionEvent.ACTION_DOWN:
            holdX=event.getX();
            holdY=event.getY();
            holdTimer=new Timer();
            holdTimer.schedule(new TimerTask(){
              @Override
              public void run(){
                selectMol((Button) v);
              }
            }, 1000);
            break;
          case MotionEvent.ACTION_UP:
            if(holdTimer!=null){
              cancelHold();
              Button b = (Button) v;
              // Tapping another tab switches to it. Tapping the current one hides it if displayed,
              // else shows it (cpk for water).
              if(currentTab!=(Integer)b.getTag()){
                setCurrentTab((Integer)b.getTag());
              }else{
                String cmd;
                if(mlli[currentTab].gf!=0){
                  cmd=String.format("undisplay store %s", mlli[currentTab].mlst);
                }else{
                  if(mlli[currentTab].ty==S_ML.E_WATER){
                    cmd=String.format("display cpk %s", mlli[currentTab].mlst);
                  }else{
                    cmd=String.format("cool %s no", mlli[currentTab].mlst);
                  }
                }
                iMolviewActivity.instance.mGLView.setCommandsToRun(null, cmd, false);
              }
            }
            break;
          case MotionEvent.ACTION_MOVE:
            // Drifting more than 4 px means the press counts as neither a tap nor a hold.
            if(Math.abs(holdX-event.getX())>4 || Math.abs(holdY-event.getY())>4){
              cancelHold();
            }
            break;
        }
        return true;
      }
    });
    
    b.setBackgroundColor(Color.TRANSPARENT);
    
    // Reusing the TabInfo at pos keeps that tab's range across update(); only its button is
    // swapped.
    if(pos<buttons.size()){
      buttons.get(pos).b=b;
    }else{
      buttons.add(new TabInfo(b));
    }
    b.setText(label);
    int res=0;
    // Icon: gf marks a displayed molecule and msat a selected one; with neither, res stays 0 and
    // no icon is shown.
    if(mlli[pos].gf!=0){
      if(mlli[pos].msat!=0)
        res=R.drawable.pm_displayed_sel; //displayed and selected
      else
        res=R.drawable.pm_displayed;     //just displayed
    }else{
      if(mlli[pos].msat!=0){
        res=R.drawable.pm_selcross;
      }
    }
    b.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
    b.setMinimumWidth(DIP.i(100));
    
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    // Negative margins make adjacent tabs overlap slightly.
    p.setMargins(DIP.i(-4),DIP.i(-1),0,0);
    tabs.addView(b, p);
    return b;
  }
  
  /**
   * Molecules, indexed in step with buttons and tab positions.
   */
  S_ML[] mlli = null;
  
  ArrayList<TabInfo> buttons;
  
  int seqLength(){
    return mlli[currentTab].reli.length;
  }

  /**
   * Out-of-range indices are ignored.
   */
  void setCurrentTab(int tab){
    if(tab<tabCount()){
      currentTab=tab;
      for(TabInfo bb: buttons)
        bb.b.setBackgroundResource(0);
      buttons.get(currentTab).b.setBackgroundResource(R.drawable.tab_selected2);
      
      seq.invalidate();
      // Removing and re-adding seq makes the scroll view lay it out again, so onMeasure picks up
      // the new tab's length.
      seqscroll.removeAllViews();
      seqscroll.addView(seq);
    }
  }

  int tabCount(){return buttons.size();}

  void update(){
    // Buttons are always recreated, but TabInfo objects survive only when the molecule count is
    // unchanged.
    tabs.removeAllViews();
    
    mlli = iMolviewActivity.getMolecules();
    
    boolean keepSelection=false;
    if(mlli.length==buttons.size()) keepSelection=true;
    
    if(!keepSelection)
      buttons.clear();
    
    int pos=0;
    for(S_ML ml : mlli){
      ml.renumber();
      addTab( ml.na, pos );
      
      TabInfo t= buttons.get(pos);
      // A kept range is dropped when the molecule has no sequence or rangeInSelected rejects it.
      if( t.selEnd != -1 && (!ml.hasSequence() || (!ml.rangeInSelected(t.selStart, t.selEnd))) )
        t.clearSelRange();
      pos++;
    }
    // A shrunken molecule list falls back to the first tab.
    if(currentTab>=tabCount()) currentTab=0;
    setCurrentTab(currentTab);
  }
  
  /**
   * Finds the first molecule with a selected residue, switches to its tab and scrolls both rows to
   * half their width before that residue's x and that tab's left edge; if no residue is selected,
   * nothing changes.
   */
  void ensureSelectionVisible(){
    int molnum=0;
    int selpos=-1;
    for(S_ML ml : mlli){
      selpos = ml.findSelectedResidue();
      if(selpos!=-1) break;
      molnum++;
    }
    if(selpos!=-1){
      setCurrentTab(molnum);
      int w = seqscroll.getWidth()/2;
      seqscroll.scrollTo(xOffsetByPos(selpos)-w,0);
      tabscroll.scrollTo(buttons.get(currentTab).b.getLeft()-w,0);
    }
  }
}
