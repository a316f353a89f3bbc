/*
 * Full-screen editor where the user drags on-screen touch controls and saves their layout to
 * config.txt. onCreate fills positions from defaults with reset, then overlays the saved layout
 * and hidden list, so any control the saved text leaves out keeps its default. EditorView draws
 * each visible control as a circle from its normalized position, turns overlapping ones red, and
 * moves a whole group on drag. Save rereads the config map, replaces only the layout and hidden
 * keys, and writes it back.
 */
package io.github.dalnolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class ControlsEditor extends Activity {
    /**
     * The arrays NAMES, LABELS, DEFAULTS and GROUP, and the pos and hidden arrays, all share one
     * index order. NAMES are the keys used in the config text, while LABELS supply the text drawn
     * on screen, which can differ from the name at the same index.
     */
    static final String[] NAMES = {"A","B","X","Y","R","ZR","L","ZL","MINUS","PLUS","UP","DOWN","LEFT","RIGHT","STICK","L3","R3"};
    static final String[] LABELS = {"B","A","Y","X","R","ZR","L","ZL","−","+","▲","▼","◀","▶","","L3","R3"};
    /**
     * Each row holds {x as a fraction of width, y as a fraction of height, radius as a fraction of
     * height}. For example, A on a 1080 px tall view at scale 1 gets a radius of 0.068*1080, about
     * 73 px.
     */
    static final float[][] DEFAULTS = {
        {0.94f,0.66f,0.068f},{0.875f,0.80f,0.068f},{0.875f,0.52f,0.068f},{0.81f,0.66f,0.068f},
        {0.945f,0.08f,0.052f},{0.945f,0.24f,0.052f},{0.055f,0.08f,0.052f},{0.055f,0.24f,0.052f},
        {0.44f,0.07f,0.045f},{0.56f,0.07f,0.045f},{0.135f,0.31f,0.048f},{0.135f,0.49f,0.048f},
        {0.085f,0.40f,0.048f},{0.185f,0.40f,0.048f},{0.150f,0.76f,0.120f},{0.055f,0.58f,0.046f},{0.74f,0.82f,0.046f}
    };
    /**
     * The stick is never hidden and ignores sizeScale. Its x is mirrored when NX_TOUCH_MIRROR is
     * "1".
     */
    static final int STICK=14;
    // Controls in the same group are dragged together (the d-pad and the
    // face buttons each form one group).
    static final int[] GROUP = {0,0,0,0,1,2,3,4,5,6,7,7,7,7,8,9,10};
    float[][] pos = new float[NAMES.length][];
    boolean[] hidden = new boolean[NAMES.length];
    float sizeScale = 1f;
    EditorView view;
    String t(String es, String en){return Lang.t(es,en);}
    File configFile(){return new File(Launcher.dataDir(),"config.txt");}

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        P4gTheme.apply(this);
        Map<String,String> cfg = Launcher.readConfig(configFile());
        // The size percent is clamped to 50..160, so 200 gives 1.6 and 30 gives 0.5. A missing or
        // non-numeric value throws inside parseInt and leaves the scale at 1.
        try { int percent = Integer.parseInt(cfg.get("NX_TOUCH_SIZE")); sizeScale = Math.max(50,Math.min(160,percent)) / 100f; } catch (Exception ignored) {}
        // reset must run before parse and parseHidden, because those only overwrite entries they
        // recognize.
        reset("1".equals(cfg.get("NX_TOUCH_MIRROR")));
        String saved = cfg.get("NX_TOUCH_LAYOUT");
        if (saved != null) parse(saved);
        parseHidden(cfg.get("NX_TOUCH_HIDDEN"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(P4gTheme.BACKGROUND);
        view = new EditorView(this);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout ui = new LinearLayout(this);
        ui.setOrientation(LinearLayout.VERTICAL); ui.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView info = new TextView(this);
        info.setText(t("Arrastra los controles a donde quieras.\nLa cruceta y A B X Y se mueven juntos. En rojo: se tocan.",
                "Drag the controls where you want them.\nThe d-pad and A B X Y move together. Red: they touch."));
        info.setTextColor(P4gTheme.TEXT); info.setTextSize(15); info.setGravity(Gravity.CENTER); ui.addView(info);
        Button vis = button(t("Mostrar / ocultar botones","Show / hide buttons"), Color.rgb(70,70,70));
        vis.setOnClickListener(v->showVisibility());
        ui.addView(vis);
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER); row.setPadding(0,dp(12),0,0);
        Button reset = button(t("Restablecer","Reset"), Color.rgb(70,70,70));
        Button cancel = button(t("Cancelar","Cancel"), Color.rgb(70,70,70));
        Button save = button(t("Guardar","Save"), P4gTheme.YELLOW);
        reset.setOnClickListener(v->{
            // The mirror flag is reread from the file rather than kept from onCreate.
            boolean mirror="1".equals(Launcher.readConfig(configFile()).get("NX_TOUCH_MIRROR"));
            reset(mirror);
            view.invalidate();
        });
        cancel.setOnClickListener(v->finish());
        save.setOnClickListener(v->{
            // The existing map is reread, so every unrelated key survives the write.
            Map<String,String> file=Launcher.readConfig(configFile());
            file.put("NX_TOUCH_LAYOUT",serialize());
            String h=serializeHidden();
            // An empty hidden list removes the key instead of storing an empty value.
            if(h.isEmpty()) file.remove("NX_TOUCH_HIDDEN"); else file.put("NX_TOUCH_HIDDEN",h);
            boolean ok=Launcher.writeConfig(configFile(),file);
            // The editor closes only after a successful write. On failure the edits stay on
            // screen.
            if(ok){Toast.makeText(this,t("Controles guardados","Controls saved"),Toast.LENGTH_SHORT).show();finish();}
            else Toast.makeText(this,t("No se pudo guardar config.txt","Could not write config.txt"),Toast.LENGTH_LONG).show();
        });
        for(Button bb:new Button[]{reset,cancel,save}){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.leftMargin=dp(6);lp.rightMargin=dp(6);row.addView(bb,lp);}
        ui.addView(row);
        root.addView(ui, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
        setContentView(root);
        hideSystemBars();
    }
    /**
     * Immersive mode is reapplied whenever focus returns, for example after the dialog closes.
     */
    @Override public void onWindowFocusChanged(boolean f){super.onWindowFocusChanged(f);if(f)hideSystemBars();}
    void hideSystemBars(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);}
    Button button(String text,int bg){Button b=new Button(this);b.setText(text);b.setAllCaps(false);P4gTheme.button(b,bg==P4gTheme.YELLOW);b.setMinWidth(dp(120));return b;}
    int dp(int x){return Math.round(x*getResources().getDisplayMetrics().density);}

    /**
     * Cloning keeps drags from changing DEFAULTS itself. With mirroring, the stick's x of 0.150
     * becomes 0.85.
     */
    void reset(boolean mirror){for(int i=0;i<NAMES.length;i++){pos[i]=DEFAULTS[i].clone();hidden[i]=false;}if(mirror)pos[STICK][0]=1f-pos[STICK][0];}
    /**
     * The input is comma-separated names that are trimmed before matching. Unknown names and the
     * stick are ignored. It only ever sets flags to true, which is why it runs after reset.
     */
    void parseHidden(String s){if(s==null)return;for(String name:s.split(","))for(int i=0;i<NAMES.length;i++)if(i!=STICK&&NAMES[i].equals(name.trim()))hidden[i]=true;}
    /**
     * This is the inverse of parseHidden. For example, hiding A and PLUS produces "A,PLUS".
     */
    String serializeHidden(){StringBuilder sb=new StringBuilder();for(int i=0;i<NAMES.length;i++)if(i!=STICK&&hidden[i]){if(sb.length()>0)sb.append(',');sb.append(NAMES[i]);}return sb.toString();}
    void showVisibility(){
        // Every control except the stick is listed, which gives 16 rows. ids maps each dialog row
        // back to its control index.
        int[] ids=new int[NAMES.length-1];String[] names=new String[ids.length];boolean[] vis=new boolean[ids.length];int n=0;
        // Indexes 10..13 are the d-pad arrows, whose labels are bare glyphs, so they get a prefix.
        for(int i=0;i<NAMES.length;i++)if(i!=STICK){ids[n]=i;names[n]=i>=10&&i<=13?t("Cruceta ","D-pad ")+LABELS[i]:LABELS[i];vis[n]=!hidden[i];n++;}
        AlertDialog dlg=new AlertDialog.Builder(this).setTitle(t("Botones visibles","Visible buttons"))
            .setMultiChoiceItems(names,vis,(d,which,on)->vis[which]=on)
            .setPositiveButton(t("Aplicar","Apply"),(d,w)->{for(int i=0;i<ids.length;i++)hidden[ids[i]]=!vis[i];view.group=-1;view.invalidate();})
            .setNegativeButton(t("Cancelar","Cancel"),null).setNeutralButton(t("Mostrar todos","Show all"),null).create();
        // Replace the neutral button's listener so it checks everything without closing the dialog.
        dlg.setOnShowListener(d->dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{for(int i=0;i<vis.length;i++){vis[i]=true;dlg.getListView().setItemChecked(i,true);}}));
        dlg.setOnDismissListener(d->hideSystemBars());
        dlg.show();
    }
    /**
     * Entries look like "A:0.9400,0.6600,0.0680" and are joined with ';'. An entry without a colon
     * or without exactly three values is skipped. An unparsable number leaves that control's
     * position unchanged, and for a duplicated name the later entry wins.
     */
    void parse(String s){if(s==null)return;for(String entry:s.split(";")){int colon=entry.indexOf(':');if(colon<0)continue;String[] values=entry.substring(colon+1).split(",");for(int i=0;i<NAMES.length&&values.length==3;i++)if(NAMES[i].equals(entry.substring(0,colon)))try{pos[i]=new float[]{Float.parseFloat(values[0]),Float.parseFloat(values[1]),Float.parseFloat(values[2])};}catch(NumberFormatException ignored){}}}
    /**
     * Locale.US forces a dot as the decimal separator, so Float.parseFloat in parse can read the
     * text back on any device locale.
     */
    String serialize(){StringBuilder sb=new StringBuilder();for(int i=0;i<NAMES.length;i++){if(sb.length()>0)sb.append(';');sb.append(String.format(Locale.US,"%s:%.4f,%.4f,%.4f",NAMES[i],pos[i][0],pos[i][1],pos[i][2]));}return sb.toString();}

    final class EditorView extends View {
        /**
         * group is the GROUP value being dragged, or -1 when nothing is selected. lastX and lastY
         * hold the previous touch point in pixels.
         */
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);int group=-1;float lastX,lastY;
        EditorView(Context c){super(c);paint.setTypeface(Typeface.DEFAULT_BOLD);}
        /**
         * Both axes scale by height, so circles stay round whatever the aspect ratio.
         */
        float radius(int i){return pos[i][2]*(i==STICK?1f:sizeScale)*getHeight();}
        /**
         * Two controls collide when the distance between their centres in pixels is less than the
         * sum of their radii. Controls in the same group, including n itself, are never counted.
         */
        boolean touches(int n){float w=getWidth(),h=getHeight();for(int i=0;i<NAMES.length;i++)if(!hidden[i]&&GROUP[i]!=GROUP[n]&&Math.hypot((pos[n][0]-pos[i][0])*w,(pos[n][1]-pos[i][1])*h)<radius(n)+radius(i))return true;return false;}
        /**
         * Colliding controls are drawn red, and members of the dragged group get a stronger fill
         * alpha (150 versus 65). Subtracting half of ascent plus descent centres each label
         * vertically.
         */
        @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight();for(int i=0;i<NAMES.length;i++){if(hidden[i])continue;float x=pos[i][0]*w,y=pos[i][1]*h,r=radius(i);boolean touching=touches(i);boolean linked=GROUP[i]==group;paint.setStyle(Paint.Style.FILL);paint.setColor(touching?Color.argb(150,230,0,18):Color.argb(linked?150:65,255,224,0));c.drawCircle(x,y,r,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));paint.setColor(touching?Color.rgb(255,60,60):P4gTheme.YELLOW);c.drawCircle(x,y,r,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(Color.WHITE);paint.setTextAlign(Paint.Align.CENTER);String label=i==STICK?t("Stick","Stick"):LABELS[i];paint.setTextSize(r*(i==STICK?.35f:.8f));c.drawText(label,x,y-(paint.ascent()+paint.descent())/2,paint);} }
        /**
         * On down, the nearest control is picked by distance divided by its radius, and anything
         * up to 1.3 radii away counts. For example, a touch 60 px from a 50 px circle scores 1.2
         * and is accepted. On move, dx and dy are first clamped against every member of the group
         * so each circle stays inside the view, then the same shift is applied to all of them,
         * which keeps the group's shape. Any other action ends the drag.
         */
        @Override public boolean onTouchEvent(MotionEvent e){float w=getWidth(),h=getHeight();switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:group=-1;float best=1e9f;for(int i=0;i<NAMES.length;i++){if(hidden[i])continue;float d=(float)Math.hypot(e.getX()-pos[i][0]*w,e.getY()-pos[i][1]*h)/radius(i);if(d<1.3f&&d<best){best=d;group=GROUP[i];}}lastX=e.getX();lastY=e.getY();invalidate();return true;case MotionEvent.ACTION_MOVE:if(group<0)return true;float dx=(e.getX()-lastX)/w,dy=(e.getY()-lastY)/h;for(int i=0;i<NAMES.length;i++)if(GROUP[i]==group){float r=radius(i)/w,rv=radius(i)/h;dx=Math.max(r-pos[i][0],Math.min(1-r-pos[i][0],dx));dy=Math.max(rv-pos[i][1],Math.min(1-rv-pos[i][1],dy));}for(int i=0;i<NAMES.length;i++)if(GROUP[i]==group){pos[i][0]+=dx;pos[i][1]+=dy;}lastX=e.getX();lastY=e.getY();invalidate();return true;default:group=-1;invalidate();return true;}}
    }
}
