/*
 * Shows the molecule through a GL surface in when-dirty mode, so a frame is drawn only on
 * requestRender, and turns touch gestures into calls on the native renderer. onTouchEvent tracks
 * fingers in activeTouches and, by finger count and where a drag began, rotates, clips or
 * transforms the scene, while overlay buttons and a quick repeat tap send command strings instead.
 * Native calls are queued to the GL thread with queueEvent; widget changes are posted to the
 * activity's handler. Three timers share the view's fields: a decaying spin after a flick, a
 * rocking redraw loop that takes over at lift or when the spin ends, and a one-second hold that
 * picks an atom label.
 */
package com.torvirio.imolview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

class IcmGLSurfaceView extends GLSurfaceView {
    /**
     * Codes that nativeExButtonFromEvent can return for the overlay buttons; the touch handler
     * acts on 1 to 3, and a hit on the logo (0) is consumed without a command.
     */
    public static final int EXTRA_TEXTURE_LOGO   = 0;
    public static final int EXTRA_TEXTURE_LARROW = 1;
    public static final int EXTRA_TEXTURE_RARROW = 2;
    public static final int EXTRA_TEXTURE_CENTER = 3;

    //Draw Mode bits
    public static final int  M_WIRE                       = 1<<E_GFTY.G_WIRE.ordinal();
    /**
     * Each mode bit is one shifted by its graphic type's ordinal, so the bits follow E_GFTY's
     * order and not the order of this list: M_DBALL is 1<<4 though it is declared after M_BLLABEL.
     */
    public static final int  M_STICK                      = 1<<E_GFTY.G_STICK.ordinal();
    public static final int  M_BBALL                      = 1<<E_GFTY.G_BBALL.ordinal();
    public static final int  M_SBALL                      = 1<<E_GFTY.G_SBALL.ordinal();
    public static final int  M_ATLABEL                    = 1<<E_GFTY.G_ATLABEL.ordinal();
    public static final int  M_TOLABEL                    = 1<<E_GFTY.G_TOLABEL.ordinal();
    public static final int  M_APLABEL                    = 1<<E_GFTY.G_APLABEL.ordinal();
    public static final int  M_BLLABEL                    = 1<<E_GFTY.G_BLLABEL.ordinal();
    /**
     * Union of the three label bits at ordinals 7, 8 and 9: 128|256|512 = 896.
     */
    public static final int  M_VALABEL                    = M_TOLABEL|M_APLABEL|M_BLLABEL;
    public static final int  M_DBALL                      = 1<<E_GFTY.G_DBALL.ordinal();
    public static final int  M_SKIN                       = 1<<E_GFTY.G_SKIN.ordinal();
    public static final int  M_RELABEL                    = 1<<E_GFTY.G_RELABEL.ordinal();
    public static final int  M_RIBBON                     = 1<<E_GFTY.G_RIBBON.ordinal();
    public static final int  M_BASE                       = 1<<E_GFTY.G_BASE.ordinal();
    public static final int  M_SITE                       = 1<<E_GFTY.G_SITE.ordinal();
    public static final int  M_GROB_SKIN                  = 1<<E_GFTY.G_GROB_SKIN.ordinal();
    /**
     * The addition binds tighter than the shift, so this is 1<<(21+1) = 1<<22, the bit just above
     * M_GROB_SKIN.
     */
    public static final int  M_MAP                        = 1<<E_GFTY.G_GROB_SKIN.ordinal()+1;

    /**
     * Drag styles numbered 0 to 27 by ordinal, with NOF_DSTB (28) giving the count; this view uses
     * only DSTB_0, DSTB_REAR and DSTB_FRONT, as the values of clipStart.
     */
    public enum E_DSTB{
        DSTB_0     ,    /* DRAGSTYLE 0 */
        DSTB_TRANS ,    /* DRAGSTYLE 1 */
        DSTB_ATNA  ,    /* DRAGSTYLE 2 */
        DSTB_RENA  ,    /* DRAGSTYLE 3 */
        DSTB_TORS  ,    /* DRAGSTYLE 4 */
        DSTB_ROTV  ,    /* DRAGSTYLE 5 */
        DSTB_ZROT  ,    /* DRAGSTYLE 6 */
        DSTB_ZOOM  ,    /* DRAGSTYLE 7 */
        DSTB_REAR  ,    /* DRAGSTYLE 8 */
        DSTB_FRONT ,    /* DRAGSTYLE 9 */
        DSTB_SLAB  ,    /* DRAGSTYLE 10*/
        DSTB_RECT  ,    /* DRAGSTYLE 11*/
        DSTB_LASSO ,    /* DRAGSTYLE 12*/
        DSTB_CONN  ,    /* DRAGSTYLE 13*/
        DSTB_CURS  ,    /* DRAGSTYLE 14*/
        DSTB_DRAGA ,    /* DRAGSTYLE 15*/
        DSTB_ZTRAN ,    /* DRAGSTYLE 16*/
        DSTB_CUST  ,    /* DRAGSTYLE 17*/
        DSTB_POPUP ,    /* DRAGSTYLE 18*/
        DSTB_CONO  ,    /* DRAGSTYLE 19*/
        DSTB_PICK1 ,    /* DRAGSTYLE 20*/
        DSTB_PICK2 ,    /* DRAGSTYLE 21*/
        DSTB_PICK3 ,    /* DRAGSTYLE 22*/
        DSTB_PICK4 ,    /* DRAGSTYLE 23*/
        DSTB_EXBUTTON , /* DRAGSTYLE 24*/
        DSTB_DRAGA2 ,   /* DRAGSTYLE 25*/
        DSTB_STAND  ,   /* DRAGSTYLE 26*/
        DSTB_ZDOWN ,    /* DRAGSTYLE 27*/

        NOF_DSTB        /* get the number */
};
    /**
     * Graphic types whose ordinals set the M_ mode bits above; MNGFTY, at ordinal 23, is the
     * count.
     */
    public enum E_GFTY {      /* graphic type */
        G_WIRE,
        G_STICK,
        G_BBALL,
        G_SBALL,
        G_DBALL,
        G_SKIN,
        G_ATLABEL,
        G_TOLABEL,
        G_APLABEL,
        G_BLLABEL,
        G_HB,
        G_TZ,
        G_CN,
        G_GRAD,
        G_KL,
        G_SKINXS,
        G_RELABEL,
        G_RIBBON,
        G_BASE,
        G_SITE,
        G_ALISEL,
        G_GROB_SKIN,
        G_RESERTVED,
        MNGFTY
    };

    /**
     * Static so the static hideProgress can reach it; set by setCommandsToRun when progress is
     * asked for and nulled once dismissed.
     */
    public static ProgressDialog mProgress=null;
    public iMolviewRenderer mRenderer;
    /**
     * Event time of the last lift that ended a one-finger touch, or 0; a down less than 100 ms
     * after it is taken as the clearing tap.
     */
    long mLastTapTime      = 0;

    /**
     * cancelTimer tells which role a timer plays by comparing it with these fields and nulls the
     * matching one, so a timer must be stored here for cancelTimer to stop it with its side
     * effects.
     */
    Timer inertiaTimer;
    Timer rockingTimer;
    Timer holdTimer;
    /**
     * Estimated fling velocity in pixels per 20 ms, the inertia timer's period; built from MOVE
     * samples and decayed by the inertia timer after the lift.
     */
    PointF inertiaDelta;
    /**
     * Time of the last sample used for inertiaDelta, starting at the gesture's down time.
     */
    long inertiaTimestamp;
    /**
     * DSTB_FRONT or DSTB_REAR while a one-finger drag that began in the right edge strip moves a
     * clip side, otherwise DSTB_0.
     */
    E_DSTB clipStart;
    /**
     * Position of the last inertia sample; null until the first down that reaches the drag setup.
     */
    PointF inertiaStart;
    public static final int G1=1;

    /**
     * Text of the last atom pick, written on the GL thread and read on others, hence volatile;
     * while it is non-null a drag re-picks under the finger instead of rotating.
     */
    public volatile String atlabel = null;

    /**
     * One pointer's current and previous position; setLocation shifts current into previous so dx
     * and dy give the last step, e.g. (10,10) then (13,8) gives dx 3 and dy -2. Both start equal,
     * so a new Touch has a zero step.
     */
    class Touch{
        int id;
        float x,y,prevX,prevY;
        Touch(MotionEvent ev, int pIndex){
            id=ev.getPointerId(pIndex);
            x=prevX=ev.getX(pIndex);
            y=prevY=ev.getY(pIndex);
        }
        @Override
        public int hashCode(){
            return id;
        }
        public void setLocation(float ex, float ey) {
            prevX = x;
            prevY = y;
            x = ex;
            y = ey;
        }
        float dx(){
            return x-prevX;
        }
        float dy(){
            return y-prevY;
        }
        float x0(){
            return prevX;
        }
        float y0(){
            return prevY;
        }
        float x1(){
            return x;
        }
        float y1(){
            return y;
        }
        @Override
        public String toString(){
            return "("+x+","+y+")";
        }
        public String prevToString() { return "("+prevX+","+prevY+")";}
    }
    /**
     * Fingers down, keyed by pointer id; the tree keeps ids sorted, so firstKey and lastKey give
     * the two fingers of a pinch in a fixed order.
     */
    TreeMap<Integer,Touch> activeTouches;

    public IcmGLSurfaceView(Context context) {
        super(context);

        mProgress=null;

        Log.v("imolview", "initsize = "+getWidth()+"x"+getHeight());
        iMolviewRenderer.setInitialSize(getWidth(), getHeight());
        mRenderer = new iMolviewRenderer();
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        activeTouches = new TreeMap<Integer,Touch>();
        inertiaTimer=null;
        holdTimer=null;
        inertiaDelta = new PointF(0,0);
        clipStart=E_DSTB.DSTB_0;
        inertiaStart=null;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // getAction() is not masked, so secondary-pointer down events match no branch. Extra
        // fingers are added in the MOVE branch instead, and leave in the POINTER_UP branch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Timer currentTimer;
            // A new touch stops any spin or rocking in progress.
            cancelTimer(inertiaTimer);
            cancelTimer(rockingTimer);

            inertiaDelta.set(0,0);
            clipStart=E_DSTB.DSTB_0;
            for(int i=0;i<event.getPointerCount();i++)
                activeTouches.put(event.getPointerId(i), new Touch(event,i));
            // Since mLastTapTime is the time of the last one-finger lift, a down 80 ms after it
            // (80 < 100) clears the selection and starts no drag and no hold.
            if(activeTouches.size()==1 && event.getEventTime()-mLastTapTime<100)
            {
                cancelAllTimer();
                //touch without moving down and up quickly is interpreted as "clear selection"
                setCommandsToRun( null, "as_graph = ! a_*.// \n", false);
            }else {
                // A hit on an overlay button returns before drag state and the hold timer are set.
                // Button codes other than the arrows and the centre are also consumed.
                if(activeTouches.size()==1) {
                    // -1 means no overlay button was hit.
                    int button=iMolviewActivity.nativeExButtonFromEvent(event.getX(), event.getY());
                    if (button != -1) {
                        switch (button) {
                            case EXTRA_TEXTURE_LARROW:
                                setCommandsToRun(null, "display slide reverse", false);
                                return true;
                            case EXTRA_TEXTURE_RARROW:
                                setCommandsToRun(null, "display slide", false);
                                return true;
                            case EXTRA_TEXTURE_CENTER:
                                setCommandsToRun(null, "centerStatic", false);
                                return true;
                        }
                        return true;
                    }
                }
                inertiaTimestamp=event.getDownTime();
                inertiaStart = new PointF(event.getX(), event.getY());
                // A down in the right 5% of the width starts a clip drag: with a width of 1000
                // that is x >= 950, the lower half giving DSTB_FRONT and the upper half DSTB_REAR.
                if (event.getX() >= getWidth()*0.95) {
                    clipStart = event.getY() > getHeight() / 2 ? E_DSTB.DSTB_FRONT : E_DSTB.DSTB_REAR;
                }
                // Holding still for 1 s starts an atom-label pick. The MOVE branch cancels this
                // once the finger moves more than 4 px in one step.
                // The framework recycles the event after this call, so its place is kept now.
                final float holdX = event.getX(), holdY = event.getY();
                holdTimer = currentTimer = new Timer();
                currentTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updatePickAtomLabel(holdX, holdY, false);
                    }
                },1000);
            }
        }else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Cancelling the hold also resets atlabel inside cancelTimer.
            cancelTimer(holdTimer);
            // A shown label stays one more second, then is hidden through the handler and its text
            // dropped.
            if(iMolviewActivity.mAtomLabel.isShown()) {
                final Timer hideTimer = new Timer();
                hideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        hideTimer.cancel();
                        iMolviewActivity.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                iMolviewActivity.mAtomLabel.setVisibility(View.INVISIBLE);
                                atlabel = null;
                            }
                        });
                    }
                }, 1000);
            }
            clipStart=E_DSTB.DSTB_0;
            // A spin starts only if one finger was down and the estimate is at least 2 px per tick
            // (squared length >= 4): (2,0) starts one, (1,1) does not.
            if(activeTouches.size()==1 && inertiaDelta.x*inertiaDelta.x+inertiaDelta.y*inertiaDelta.y>=4){
                inertiaTimer=new Timer();
                // Every 20 ms the current delta is queued as a rotation and a frame requested,
                // then the delta is scaled by inertiaValue; once |x|+|y| falls to 1 or below the
                // spin stops itself and rocking takes over. With (10,0) and a factor of 0.9 that
                // takes 22 ticks, about 440 ms.
                inertiaTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                iMolviewRenderer.nativeRotateDxDy(inertiaDelta.x, inertiaDelta.y);
                            }
                        });
                        requestRender();

                        inertiaDelta.x*=iMolviewActivity.inertiaValue;
                        inertiaDelta.y*=iMolviewActivity.inertiaValue;
                        if(Math.abs(inertiaDelta.x)+Math.abs(inertiaDelta.y)<=1){
                            if(inertiaTimer!=null)inertiaTimer.cancel();
                            inertiaTimer=null;
                            updateRockingTimer();
                        }
                    }
                }, 0, 20);
            }

            // Without a spin, rocking is restarted at once.
            if(inertiaTimer==null)
                updateRockingTimer();

            // Only a lift from a one-finger touch arms the quick-tap test; multi-finger gestures
            // leave it at 0.
            mLastTapTime=0;
            if(activeTouches.size()==1)mLastTapTime=event.getEventTime();
            activeTouches.clear();
        }else if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // The lifted finger leaves, so the one still down drags alone.
            activeTouches.remove(event.getPointerId(event.getActionIndex()));
        }else if(event.getAction() == MotionEvent.ACTION_MOVE){
            // Any movement stops rocking.
            cancelTimer(rockingTimer);

            Touch t=null;
            // A Touch created here starts with a zero step, since its previous position equals its
            // current one.
            for(int i=0;i<event.getPointerCount();i++) {
                t=activeTouches.get(event.getPointerId(i));
                if(t!=null) t.setLocation(event.getX(i),event.getY(i));
                else activeTouches.put(event.getPointerId(i), new Touch(event, i));
            }

            // With no label shown, the hold is also dropped whenever more than one finger is down;
            // t is the Touch of the event's last pointer.
            if(atlabel==null &&
                    (activeTouches.size()!=1 || !(Math.abs(t.dx())<=4 && Math.abs(t.dy())<=4)))
                cancelTimer(holdTimer);

            {
                if(atlabel != null) updatePickAtomLabel(event.getX(), event.getY(), true);
                else if(activeTouches.size()==1) {
                    final Touch tt = activeTouches.get(activeTouches.firstKey());
                    // The runnables below run later on the GL thread, so each takes this step's
                    // values now: tt moves on with the next event.
                    final float x0 = tt.x0(), y0 = tt.y0(), x1 = tt.x1(), y1 = tt.y1();
                    // y1 and y0 are the finger's new and old heights; the two flags tell the
                    // native side which clip side the drag began on.
                    if( clipStart != E_DSTB.DSTB_0 ) {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                iMolviewRenderer.nativeZoomX(y1, y0,
                                    clipStart == E_DSTB.DSTB_FRONT ? 1 : 0,
                                    clipStart == E_DSTB.DSTB_REAR ? 1 : 0);
                            }
                        });
                    }else {
                        if(inertiaStart!=null){
                            // Equal timestamps are skipped so dt is never zero. The new sample is
                            // scaled to pixels per 20 ms and averaged with the old estimate: from
                            // (0,0), moving 30 px in 15 ms gives 30*20/15 = 40, averaged to 20.
                            if(event.getEventTime()>inertiaTimestamp) {
                                double dt = event.getEventTime() - inertiaTimestamp;
                                double scale = 20/dt;
                                inertiaDelta.set((float) (inertiaDelta.x + (event.getX()-inertiaStart.x ) * scale) / 2, (float) (inertiaDelta.y + (event.getY()-inertiaStart.y) * scale) / 2);
                                inertiaStart.set(event.getX(),event.getY());
                                inertiaTimestamp=event.getEventTime();
                            }
                            // The rotation itself uses only this event's step, apart from the
                            // velocity estimate.
                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    iMolviewRenderer.nativeRotateDxDy( x1-x0, y1-y0 );
                                }
                            });
                        }
                    }
                    requestRender();
                }else if(activeTouches.size()==2) {
                    // With exactly two fingers the lower pointer id comes first; with three or
                    // more nothing is sent.
                    final Touch t0 = activeTouches.get(activeTouches.firstKey());
                    final Touch t1 = activeTouches.get(activeTouches.lastKey());
                    // taken now, as in the one-finger case
                    final float[] xy = { t0.x0(), t0.y0(),t1.x0(), t1.y0(), t0.x1(), t0.y1(),t1.x1(), t1.y1() };
                    // Nothing is queued when neither finger moved in this step.
                    if(t0.dx()!=0 || t0.dy()!=0 || t1.dx()!=0 || t1.dy()!=0 ) {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                iMolviewRenderer.nativeTransformMulty(
                                        xy[0], xy[1], xy[2], xy[3],
                                        xy[4], xy[5], xy[6], xy[7]);
                            }
                        });
                        requestRender();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Stops inertia, rocking and the hold with cancelTimer's side effects: atlabel is cleared and
     * the rocking switch is turned off.
     */
    public void cancelAllTimer() {
        cancelTimer(inertiaTimer);
        cancelTimer(rockingTimer);
        cancelTimer(holdTimer);
    }

    /**
     * Nulls whichever timer field holds t before cancelling it, and for the rocking timer also
     * turns rocking off and unselects the rocking menu item through the handler; null input does
     * nothing.
     */
    public void cancelTimer(Timer t) {
        if( t!= null) {
            if( t == holdTimer ) {
                atlabel = null;
                holdTimer = null;
            }
            if( t == inertiaTimer )inertiaTimer = null;
            if( t == rockingTimer ) {
                rockingTimer = null;
                iMolviewActivity.setRocking(false);
                iMolviewActivity.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("imolview", "mRockingItem.checked=false");
                        iMolviewActivity.mMenu.mRockingItem.selected = false;
                        iMolviewActivity.mMenu.buildMenu();
                    }
                });
            }
            t.cancel();
        }
    }

    /**
     * Restarts the redraw loop: the old timer is cancelled and rocking reset, and if rocking is on
     * a frame is requested every 35 ms from now. The timer only asks for frames and moves nothing
     * itself.
     */
    void updateRockingTimer(){
        cancelTimer(rockingTimer);
        iMolviewActivity.resetRocking();
        if(iMolviewActivity.isRockingOn()){
            Log.v("imolview","rocking on");
            rockingTimer=new Timer();
            rockingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    requestRender();
                }
            }, 0, 35);
        }
    }

    /**
     * Picks the atom under (x,y) on the GL thread, storing the result in atlabel, and separately
     * posts the label widget's placement and display to the handler.
     */
    public void updatePickAtomLabel(final float x, final float y, final boolean actionAlive) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    atlabel = iMolviewActivity.nativePickAtom( x, y);
                }
            });
        iMolviewActivity.mHandler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The label's top-left sits 50 px left of and above the touch, shifted right by
                // mHtml's width while mHtml is shown.
                layout.leftMargin = (int) x - 50;
                layout.topMargin = (int) y - 50;
                if (iMolviewActivity.mHtml != null && iMolviewActivity.mHtml.isShown()) {
                    layout.leftMargin += iMolviewActivity.mHtml.getWidth();
                }
                iMolviewActivity.mAtomLabel.setLayoutParams(layout);
                if (atlabel != null) {
                    // atlabel holds display text and an optional second part after ";;": "A;;B"
                    // shows A and tags the label with B, while "A" alone leaves the tag as it was.
                    iMolviewActivity.mAtomLabel.setText(atlabel.split(";;")[0]);
                    final String s[]=atlabel.split(";;");
                    if(s.length==2){
                        iMolviewActivity.mAtomLabel.setTag(s[1]);
                    }
                }
                iMolviewActivity.mAtomLabel.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing when no dialog is up.
     */
    static void hideProgress(){
        if(mProgress!=null){
            mProgress.dismiss();mProgress=null;
        }
    }

    /**
     * With cmd, runs it through nativeCallString on a new thread, then on the GL thread either
     * passes cmd2 to the renderer's commandsToRun or, when cmd2 is null, hides the progress dialog
     * and refreshes the menu. Without cmd, cmd2 goes to the renderer at once. Each string gets a
     * trailing newline.
     */
    void setCommandsToRun( String cmd, final String cmd2, final boolean showProgress) {
        if(showProgress)  mProgress = ProgressDialog.show(getContext(), "", "Loading..", false, false);
        if(cmd!=null) {
            new Thread(new Runnable() {
                public void run() {
                    iMolviewActivity.nativeCallString(cmd + "\n", true);
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if(cmd2!=null)mRenderer.commandsToRun=cmd2+"\n";
                            else {
                                hideProgress();
                                iMolviewActivity.updateMenu(true);
                            }
                            requestRender();
                            Log.v("imolview", "setCommandsToRun thread done");
                        }
                    });
                }
            }).start();
        }else {
            mRenderer.commandsToRun=cmd2+"\n";
            requestRender();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.v("imolview", "GLSurface onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Pause then resume puts the GL thread through its pause and resume cycle after the
        // change.
        onPause();
        onResume();
    }
}
