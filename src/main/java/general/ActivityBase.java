/*
 * Base activity that the app's screens extend, adding shared UI helpers on top of the NFC reader
 * activity it inherits from. The lifecycle callbacks keep the Registry singleton pointed at the
 * current activity. They also keep the screen on and check the location service when the core app
 * info asks for it, and they hide the keyboard at creation. The action bar helpers all end in a
 * five-argument ChangeActionBar, which paints the bar and stores its icon, colors, title and
 * home-button flag in titleBarConfig so that later calls and configuration changes can rebuild the
 * bar from that JSON. Other helpers show colored toasts, a top message bar and confirm dialogs,
 * size a ListView to its rows, and detect the keyboard showing or hiding.
 */
package general;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import gps.LocationService;

import nfc.NfcReaderActivity;

import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.Delegator;
import utilities.Utilities;

public class ActivityBase extends NfcReaderActivity {

    /**
     * Severity used by ShowMessageBar and ShowToast to pick an icon and a background color; each
     * constant also carries an int that getValue returns.
     */
    public enum ToastType
    {
        Succeed(1),
        Warning(2),
        Error(3);

        private int Value;

        public int getValue()
        {
            return this.Value;
        }

        ToastType(int valor)
        {
            this.Value =valor;
        }
    }

    /**
     * Keyboard visibility states that registerEvents tracks and passes to onKeyboardStatusChange.
     */
    protected enum KeyboarStatus
    {
        SHOW(1),
        HIDE(2);

        KeyboarStatus(int valor)
        {

        }
    }

    /**
     * Callback for ConfirmDialog: exactly one of these methods runs per button press, after the
     * dialog has already been dismissed.
     */
    public interface OnConfirmDialogListener
    {
        public void onPositiveButtonClick();
        public void onNegativeButtonClick();
        public void onCancelButtonClick();
    }

    /**
     * Last keyboard state the layout listener saw; onCreate sets it to HIDE so the hook fires only
     * on a real change.
     */
    KeyboarStatus lastStatus;
    /**
     * True only between onResume and onPause.
     */
    public boolean isActive = false;
    public ProgressDialog progressDialog;
    /**
     * Last applied action bar settings: icon, color and titleColor as resource ids, plus title and
     * homeButtonEnabled. It is null until ChangeActionBar first succeeds, and the SetTitle
     * overloads and onConfigurationChanged read it so settings carry over between calls.
     */
    JSONObject titleBarConfig;

    @Override
    protected void onStart() {
        Log.i("Messages", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i("Messages", "onStop");
        super.onStop();
    }

    /**
     * Colors the status bar and sets an empty title, then resets keyboard tracking, keeps the
     * screen on when the core app info asks for it, and hides the soft keyboard; any failure is
     * published instead of thrown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("Messages", "onCreate");
        try
        {
            Registry registry = Registry.GetInstance();
            // Status bar gets the primary color first; once the action bar exists, ChangeActionBar
            // recolors it to the header color.
            ToolbarColor(R.color.colorPrimary);
            SetTitle("");

            lastStatus = KeyboarStatus.HIDE;

            if (registry.coreAppInfo.ScreenON())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            DismissKeyboard();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Marks the activity active and registers it as the current context, both as a Registry
     * attribute and as the static contextActivity, before any location check runs.
     */
    @Override
    protected void onResume() {
        Log.i("Messages", "onResume");
        super.onResume();
        try
        {
            isActive = true;
            Registry registry = Registry.GetInstance();
            registry.SetAttribute("CurrentContext", this);
            Registry.contextActivity = this;

            // The location service is checked only when core app info exists and requires it, and
            // only if a LocationService instance is available; failures are printed, not rethrown.
            if (registry.coreAppInfo != null) {
                if (registry.coreAppInfo.LocationServiceMustBeOn()) {
                    LocationService service = LocationService.GetInstance();
                    if (service != null) {
                        service.ValidateLocationService();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Clears isActive but leaves this activity registered as the current context until another
     * ActivityBase resumes and replaces it.
     */
    @Override
    protected void onPause() {
        Log.i("Messages", "onPause");
        super.onPause();
        isActive =false;
        Registry.GetInstance().SetAttribute("CurrentContext", this);
        Registry.contextActivity = this;
    }

    /**
     * Builds a standard alert with up to three buttons, each added only when its text is
     * non-empty. A null text makes equals throw, and the exception is published. All three buttons
     * share the same target and methodCall: with a target they hand both to
     * Delegator.buildRunnable, and without one they just cancel the dialog.
     */
    @SuppressWarnings("deprecation")
    protected void ShowMsg(String titulo, String mensaje, String txtPositive, String txtNeutral, String txtNegative, final Object target, final String methodCall) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(titulo);
            // set dialog message
            alertDialogBuilder.setMessage(mensaje);

            if (!txtPositive.equals(""))
                alertDialogBuilder.setPositiveButton(txtPositive,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        if (target != null)
                        {
                            Delegator.buildRunnable(target, methodCall);
                        }
                        else
                        {
                            dialog.cancel();
                        }

                    }
                });

            if (!txtNeutral.equals(""))

                alertDialogBuilder.setNeutralButton(txtNeutral,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        if (target != null)
                        {
                            Delegator.buildRunnable(target, methodCall);
                        }
                        else
                        {
                            dialog.cancel();
                        }
                    }
                });

            if (!txtNegative.equals(""))

                alertDialogBuilder.setNegativeButton(txtNegative,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        if (target != null)
                        {
                            Delegator.buildRunnable(target, methodCall);
                        }
                        else
                        {
                            dialog.cancel();
                        }
                    }
                });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ShowMsg");
        }

    }

    /**
     * Shows a colored bar with an icon and text at the top of the content, below the action bar
     * when there is one, and hides it after 5000 ms. The work runs on the UI thread, so any thread
     * may call this. If inflation yields null it falls back to ShowToast.
     */
    public void ShowMessageBar(final String message, final ToastType type)
    {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    final LayoutInflater inflater = getLayoutInflater();
                    final View bar = inflater.inflate(R.layout.layout_message_bar, null);
                    if (bar != null)
                    {
                        bar.setVisibility(View.VISIBLE);
                        final ImageView icon = (ImageView) bar.findViewById(R.id.icon_bar);
                        final TextView textView = (TextView) bar.findViewById(R.id.txtTextBar);

                        int color = 0;

                        // A null type throws here, and the exception is published.
                        switch (type)
                        {
                            case Succeed:
                                icon.setImageResource(R.mipmap.icon_toast_ok);
                                color = R.color.color_toast_green;
                                break;
                            case Warning:
                                icon.setImageResource(R.mipmap.icon_toast_warning);
                                color = R.color.color_toast_yellow;
                                break;
                            case Error:
                                icon.setImageResource(R.mipmap.icon_toast_error);
                                color =  R.color.color_toast_red;
                                break;
                        }

                        // The bar's background must be a GradientDrawable for this cast. Its fill
                        // takes the type's color, and alpha 240 of 255 makes it slightly
                        // translucent.
                        GradientDrawable fillColorDrawable = (GradientDrawable) bar.getBackground();
                        fillColorDrawable.setColor(Utilities.GetColor(ActivityBase.this, color));
                        bar.getBackground().setAlpha(240);

                        textView.setText(message);

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.gravity = Gravity.TOP;
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        params.width = WindowManager.LayoutParams.FILL_PARENT;
                        params.type = WindowManager.LayoutParams.TYPE_TOAST;

                        ActionBar actionBar = getActionBar();
                        // Offsets the bar by the action bar height so it sits just under the title
                        // bar.
                        if (actionBar != null) {
                            params.y = actionBar.getHeight();
                        }

                        // Adds the bar over the existing content; it is later set to GONE rather
                        // than removed, so each call adds another view.
                        addContentView(bar, params);

                        // This Handler is created on the UI thread, so the hide also runs there, 5
                        // seconds later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bar.setVisibility(View.GONE);
                            }
                        }, 5000);
                    }
                    else
                    {
                        ShowToast(message, type);
                    }
                }
                catch (Exception ex) {
                    ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ShowMessageBar");
                }
            }
        }));
    }

    /**
     * Uses Toast.LENGTH_LONG as the duration.
     */
    public void ShowToast(final String message, final ToastType type)
    {
        ShowToast(message, type, Toast.LENGTH_LONG);
    }

    /**
     * Builds a custom toast from toast_layuot, with an icon and background matching the type,
     * centered vertically. duration goes straight to Toast.setDuration, so pass LENGTH_SHORT or
     * LENGTH_LONG.
     */
    public void ShowToast(final String message, final ToastType type, final int duration)
    {

        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.toast_layuot, null);
                    LinearLayout toastRoot = (LinearLayout) layout.findViewById(R.id.toast_layout_root);
                    TextView textToast = (TextView) layout.findViewById(R.id.toast_text);
                    textToast.setText(message);

                    ImageView icon = (ImageView) layout.findViewById(R.id.toast_icon);
                    switch (type) {
                        case Succeed:
                            icon.setImageResource(R.mipmap.icon_toast_ok);
                            toastRoot.setBackgroundDrawable(Utilities.GetDrawable(ActivityBase.this, R.drawable.bg_toast_green));
                            break;
                        case Warning:
                            icon.setImageResource(R.mipmap.icon_toast_warning);
                            toastRoot.setBackgroundDrawable(Utilities.GetDrawable(ActivityBase.this, R.drawable.bg_toast_yellow));
                            break;
                        case Error:
                            icon.setImageResource(R.mipmap.icon_toast_error);
                            toastRoot.setBackgroundDrawable(Utilities.GetDrawable(ActivityBase.this, R.drawable.bg_toast_red));
                            break;
                    }

                    Toast toast = new Toast(Registry.GetInstance().getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(duration);
                    toast.setView(layout);
                    toast.show();

                }
                catch (Exception ex)
                {
                    ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ShowToast");
                }
            }
        }));
    }

    /**
     * Colors the system status bar from a color resource id, and does nothing below Lollipop,
     * where setStatusBarColor does not exist. Translucent status must be cleared and system bar
     * backgrounds drawn for the color to show.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void ToolbarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, color));
        }
    }

    public void SetTitle()
    {

    }

    /**
     * Changes only the title; icon, colors and home button come from titleBarConfig.
     */
    public  void SetTitle(String title)
    {
        SetTitle(title, false);
    }

    /**
     * Uses the given icon with showTitle off and the home button disabled.
     */
    public  void SetTitle(String title, final int icon)
    {
        SetTitle(title, icon, false);
    }

    /**
     * Reads icon, colors and the home-button flag from titleBarConfig, falling back to the default
     * icon and primary colors when the config is null or lacks a key, then applies them with the
     * given title. Errors are swallowed, so a bad config leaves the bar unchanged.
     */
    public  void SetTitle(String title, final boolean showTitle)
    {
        try {

            int iconID = R.mipmap.tso_icon_white;
            int colorBarColorPrimary = R.color.colorPrimary;
            int colorBarColorTextBGPrimary = R.color.colorTextBGPrimary;
            boolean showHomeButton = false;

            if (titleBarConfig != null) {
                iconID = titleBarConfig.has("icon") ? titleBarConfig.getInt("icon") : iconID;
                colorBarColorPrimary = titleBarConfig.has("color") ? titleBarConfig.getInt("color") : colorBarColorPrimary;
                colorBarColorTextBGPrimary = titleBarConfig.has("titleColor") ? titleBarConfig.getInt("titleColor") : colorBarColorTextBGPrimary;
                showHomeButton = titleBarConfig.has("homeButtonEnabled") ? titleBarConfig.getBoolean("homeButtonEnabled") : showHomeButton;
            }

            ChangeActionBar(iconID, colorBarColorPrimary, colorBarColorTextBGPrimary, title, showTitle, showHomeButton);
        }
        catch (Exception ex) {

        }
    }

    /**
     * Uses the given icon and home-button flag with showTitle off.
     */
    public  void SetTitle(String title, final int icon, final boolean homeButtonEnabled)
    {
        SetTitle(title, icon, false, homeButtonEnabled);
    }

    /**
     * Icon, showTitle and home button come from the arguments; only the two colors are taken from
     * titleBarConfig, falling back to the primary colors.
     */
    public  void SetTitle(String title, final int icon, final boolean showTitle,  final boolean homeButtonEnabled)
    {
        try {

            int colorBarColorPrimary = R.color.colorPrimary;
            int colorBarColorTextBGPrimary = R.color.colorTextBGPrimary;

            if (titleBarConfig != null) {
                colorBarColorPrimary = titleBarConfig.has("color") ? titleBarConfig.getInt("color") : colorBarColorPrimary;
                colorBarColorTextBGPrimary = titleBarConfig.has("titleColor") ? titleBarConfig.getInt("titleColor") : colorBarColorTextBGPrimary;
            }

            ChangeActionBar(icon, colorBarColorPrimary, colorBarColorTextBGPrimary, title, showTitle, homeButtonEnabled);
        }
        catch (Exception ex) {

        }
    }


    /**
     * Applies explicit header and title colors while keeping icon and home button from
     * titleBarConfig. The parameters take the title color before the header color, the reverse of
     * the private overload they are passed to.
     */
    public void ChangeActionBar(String title, final int colorLetra, final int colorHeader)
    {
        try
        {
            int iconID = R.drawable.tso_icon_white;
            boolean homeButtonEnabled = false;
            // Resets the status bar first; if an action bar exists, the private overload then
            // recolors it to colorHeader.
            ToolbarColor(R.color.colorPrimary);

            if (titleBarConfig != null)
            {
                iconID = titleBarConfig.has("icon") ? titleBarConfig.getInt("icon") : iconID;

                homeButtonEnabled = titleBarConfig.has("homeButtonEnabled") ? titleBarConfig.getBoolean("homeButtonEnabled") : homeButtonEnabled;
            }

            ChangeActionBar(iconID, colorHeader, colorLetra, title, homeButtonEnabled);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Central action bar setter: shows the bar and applies the home button, the header color, the
     * icon and a title tinted with colorLetra. It then replaces titleBarConfig with these values
     * and matches the status bar to the header. Colors and icon are resource ids resolved through
     * Utilities. With no action bar nothing changes, titleBarConfig included, and any error is
     * swallowed.
     */
    private void ChangeActionBar(final int icon, final int colorHeader, final int colorLetra, final  String title, final boolean homeButtonEnabled)
    {
        try
        {
            ActionBar actionBar = getActionBar();

            if (actionBar != null)
            {
                actionBar.show();
                actionBar.setHomeButtonEnabled(homeButtonEnabled);
                actionBar.setBackgroundDrawable(new ColorDrawable(Utilities.GetColor(this, colorHeader)));
                actionBar.setIcon(Utilities.GetDrawable(this, icon));
                actionBar.setTitle(title);

                // The plain title set above is replaced by a spanned copy that carries the text
                // color over its full length.
                Spannable text = new SpannableString(title);
                text.setSpan(new ForegroundColorSpan(Utilities.GetColor(this, colorLetra)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(text);

                // A fresh object replaces the old one, so after a successful call it holds exactly
                // these five keys.
                titleBarConfig = new JSONObject();
                titleBarConfig.put("icon", icon);
                titleBarConfig.put("color", colorHeader);
                titleBarConfig.put("titleColor", colorLetra);
                titleBarConfig.put("title", title);
                titleBarConfig.put("homeButtonEnabled", homeButtonEnabled);

                ToolbarColor(colorHeader);
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Recolors the header and title text, keeping the stored title and icon, and updates the two
     * colors in titleBarConfig. Before the first successful ChangeActionBar the config is null, so
     * the call throws and is silently ignored.
     */
    public void ChangeActionBarColor(final int colorHeader, final int colorLetra)
    {
        //Colocamos la barra de Titulo
        try
        {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable( Utilities.GetColor(this, colorHeader)));

                Spannable text = new SpannableString(titleBarConfig.getString("title"));
                text.setSpan(new ForegroundColorSpan(Utilities.GetColor(this, colorLetra)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(text);

                titleBarConfig.put("color", colorHeader);
                titleBarConfig.put("titleColor", colorLetra);

                ToolbarColor(colorHeader);
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * When showTitle is true and an action bar exists, prefixes the title with the current action
     * bar title, or with the app name if that is empty, joined by " - ". Example: current title
     * "Orders" and title "Detail" gives "Orders - Detail"; an empty current title gives the app
     * name followed by " - Detail".
     */
    private void ChangeActionBar(final int icon, final int colorHeader, final int colorLetra, final  String title, boolean showTitle, final boolean homeButtonEnabled)
    {
        //Colocamos la barra de Titulo
        ActionBar actionBar = getActionBar();

        String titulo = title;
        if (showTitle && actionBar != null)
        {
            titulo = actionBar.getTitle() == null || actionBar.getTitle().length() <= 0 ? getString(R.string.app_name) + " - " + title :
                                                           actionBar.getTitle().toString() + " - " + title;
        }
        ChangeActionBar(icon, colorHeader, colorLetra, titulo, homeButtonEnabled);
    }

    /**
     * Sets a ListView's height to the sum of its rows' measured heights so every item fits without
     * scrolling. Each row is built through the adapter and measured at the list's width. Errors
     * leave the height unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        try
        {
            ListAdapter listAdapter = listView.getAdapter();
            // Without an adapter there is nothing to measure, and the height is left as is.
            if (listAdapter == null ) { return; }

            int allItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();

            // measure(0, 0) is UNSPECIFIED in both directions and gives a width to measure the
            // rows against.
            listView.measure(0, 0);
            int width = listView.getMeasuredWidth();

            for (int i = 0; i < listAdapter.getCount(); i++)
            {
                View listItem = listAdapter.getView(i, null, listView);
                if (listItem != null)
                {

                    if (i == 0)
                    {
                        listItem.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    // Rows are capped at the list width and free in height, so wrapped text adds
                    // to the total.
                    listItem.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    allItemsHeight += listItem.getMeasuredHeight();
                }
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds one divider per item plus 30 extra pixels. Example: paddings 10 and 10, three
            // rows of 50 and a divider of 2 give 20 + 150 + 6 + 30 = 206.
            params.height = allItemsHeight + (listView.getDividerHeight() *  listAdapter.getCount()) + 30;

            listView.setLayoutParams(params);
            listView.requestLayout();
        }
        catch (Exception ex)
        {
            // Do Nothing
        }
    }

    /**
     * Called by the registerEvents listener only when the keyboard state changes; empty by
     * default, and subclasses may override it.
     */
    public void onKeyboardStatusChange(KeyboarStatus keyboarStatus)
    {

    }

    /**
     * Adds a global layout listener to the view with id activityRoot, so call it after
     * setContentView with a layout that has that id; without that view nothing is registered. Each
     * call adds another listener.
     */
    protected void registerEvents()
    {
        try
        {
            final View activityRootView = findViewById(R.id.activityRoot);
            if (activityRootView != null)
            {
                activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try
                        {
                            Rect r = new Rect();
                            //r will be populated with the coordinates of your view that area still visible.
                            activityRootView.getWindowVisibleDisplayFrame(r);

                            // Root height minus the visible frame's height is the covered part.
                            // Example: root 1920 and visible frame 0..1100 give 820, which is
                            // above 216, so the state is SHOW.
                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            if (heightDiff > 216 ) { // if more than 216 pixels, its probably a keyboard...

                                // The hook fires only on a transition; repeated layouts in the
                                // same state are ignored.
                                if (lastStatus != KeyboarStatus.SHOW)
                                {
                                    onKeyboardStatusChange(KeyboarStatus.SHOW);

                                }
                                lastStatus = KeyboarStatus.SHOW;

                            }
                            else
                            {
                                if (lastStatus != KeyboarStatus.HIDE)
                                {
                                    onKeyboardStatusChange(KeyboarStatus.HIDE);
                                }
                                lastStatus = KeyboarStatus.HIDE;
                            }

                        }
                        catch (Exception e)
                        {

                        }

                    }
                });
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * The window mode keeps the keyboard hidden when the window gains focus, and if a view has
     * focus the input method is told to hide it now. Errors are ignored.
     */
    public void DismissKeyboard()
    {
        try
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
            {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Reapplies the stored action bar settings after a configuration change, defaulting to the app
     * name, the white icon and the primary colors when titleBarConfig is null or lacks a key.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try
        {
            int iconId = R.drawable.tso_icon_white;
            int colorHeader = R.color.colorPrimary;
            int colorLetra = R.color.colorTextBGPrimary;
            String title = getString(R.string.app_name);
            boolean homeButtonEnabled = false;

            if (titleBarConfig != null)
            {
                iconId = titleBarConfig.has("icon") ? titleBarConfig.getInt("icon") : iconId;
                colorHeader = titleBarConfig.has("color") ? titleBarConfig.getInt("color") : colorHeader;
                colorLetra = titleBarConfig.has("titleColor") ? titleBarConfig.getInt("titleColor") : colorLetra;
                title = titleBarConfig.has("title") ? titleBarConfig.getString("title") : title;
                homeButtonEnabled = titleBarConfig.has("homeButtonEnabled") ? titleBarConfig.getBoolean("homeButtonEnabled") : homeButtonEnabled;
            }

            ChangeActionBar(iconId, colorHeader, colorLetra, title, homeButtonEnabled);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {

            /*
            * Copia la Configuration de newBase y fija la escala de fuente en 1,
            * aplicándola como configuración anulada.
            */
        super.attachBaseContext(newBase);
        try {
            final Configuration override = new Configuration(newBase.getResources().getConfiguration());
            override.fontScale = 1.0f;
            // applyOverrideConfiguration exists from API 17; on older devices the system font
            // scale stays in effect.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                applyOverrideConfiguration(override);
        } catch (Exception ex) {
        }
    }

    /**
     * Locks to the sensor variant of the current orientation, so the device may flip 180 degrees
     * but not switch between portrait and landscape; any non-landscape value locks to portrait.
     */
    public void lockScreenOrientation() {
        try
        {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Lets the sensor choose the orientation freely again, undoing lockScreenOrientation.
     */
    public void unlockScreenOrientation() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a custom dialog from layout_confirm with title, message and up to three buttons. Each
     * button dismisses the dialog and then calls the matching listener method; with a null
     * listener it only dismisses. All text arguments must be non-null because their lengths are
     * read, and failures are published.
     */
    public void ConfirmDialog(String title, String message, String positiveText, String negativeText, String cancelText, final OnConfirmDialogListener listener)
    {
        try
        {
            final LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_confirm, null);
            AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(this);

            TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
            TextView txtDescription = (TextView) dialogView.findViewById(R.id.txtDescription);
            Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
            Button btnNegative = (Button) dialogView.findViewById(R.id.btnNegative);
            Button btnPositive = (Button) dialogView.findViewById(R.id.btnPositive);

            LinearLayout lyNegative = (LinearLayout) dialogView.findViewById(R.id.lyButtonNegative);
            LinearLayout lyPositive = (LinearLayout) dialogView.findViewById(R.id.lyButtonPositive);

            // Negative and positive button rows are made visible only for non-empty text;
            // otherwise they keep the visibility set in the layout.
            if (negativeText.length() > 0)
            {
                lyNegative.setVisibility(View.VISIBLE);
            }

            if (positiveText.length() > 0)
            {
                lyPositive.setVisibility(View.VISIBLE);
            }

            txtTitle.setText(title);
            txtDescription.setText(message);

            final AlertDialog confirmDialog = dialogBuilder.setView(dialogView).create();

            // With empty cancelText, the cancel button keeps its layout text; it is wired either
            // way.
            if (cancelText.length() > 0)
            {
                btnCancel.setText(cancelText);
            }

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try
                    {
                        confirmDialog.dismiss();

                        if (listener != null)
                        {
                            listener.onCancelButtonClick();
                        }
                    }
                    catch (Exception ex)
                    {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onClick");
                    }
                }
            });

            btnPositive.setText(positiveText);
            btnPositive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try
                    {
                        confirmDialog.dismiss();

                        if (listener != null)
                        {
                            listener.onPositiveButtonClick();
                        }
                    }
                    catch (Exception ex)
                    {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onClick");
                    }
                }
            });

            btnNegative.setText(negativeText);
            btnNegative.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try
                    {
                        confirmDialog.dismiss();

                        if (listener != null)
                        {
                            listener.onNegativeButtonClick();
                        }
                    }
                    catch (Exception ex)
                    {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onClick");
                    }
                }
            });

            confirmDialog.show();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ConfirmDialog");
        }
    }

    /**
     * Forwards each user interaction to Registry; errors are ignored.
     */
    public void onUserInteraction() {
        try {
            Registry.GetInstance().onUserInteraction();
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Empty by default; subclasses may override it.
     */
    public void onRefresh()
    {

    }
}
