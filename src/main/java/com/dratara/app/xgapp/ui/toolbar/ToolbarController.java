/*
 * Applies web-page toolbar settings, sent as JSON-like objects through the JavaScript bridge, to
 * the activity's toolbar, title, back text, shadow view and system status bar. Each public setter
 * turns its argument into a fastjson JSONObject, reads string fields and applies them with fixed
 * defaults and precedence rules. The views are looked up once in the constructor, so the
 * activity's layout must already be set. setOptionConfig and setMenuHidden store state and call
 * invalidateOptionsMenu, and setOptionMenu later builds a Menu from that state. Remote icons and
 * backgrounds load on new threads and are applied back on the UI thread, while showPopMenu reports
 * taps and dismissal back to the page.
 */
package com.dratara.app.xgapp.ui.toolbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.common.ui.statusbar.StatusBarHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.ImageUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 导航栏控制器
 */
public class ToolbarController {

    // 当前操作系统上下文
    private Context context;
    /**
     * The activity provides view lookup, the UI thread for icon updates, the target for status bar
     * changes and the options menu to invalidate.
     */
    private Activity activity;

    // js交互动作
    private WebViewJavascriptBridge bridge;

    // 顶栏
    Toolbar toolbar;

    // 标题
    TextView titleView;

    // 返回文字按钮
    TextView backTextView;

    // 是否禁用默认事件
    public boolean preventDefault;

    // 是否禁用右上角菜单
    public boolean menuHidden;

    // 菜单模式：default 或 custom
    private String menuMode;

    // 菜单数据
    private JSONArray menuItems;

    private String logTag = "ActivityCommon";

    /**
     * Used only to read display metrics when converting the action bar size to pixels.
     */
    private AppContext appContext = AppContext.getInstance();

    /**
     * Container around the toolbar; setToolbarVisible toggles it, and adjustContentMargin only
     * acts while it is visible.
     */
    FrameLayout frameLayout;

    /**
     * findViews runs here, so any id missing from the current layout leaves its field null; most
     * methods below check for null before touching a view.
     */
    public ToolbarController(Context context, Activity activity, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.activity = activity;
        this.bridge = bridge;
        this.findViews();
    }

    /**
     * Looks up a drawable by field name on the generated R.drawable class, so "navigation_share"
     * resolves to that resource id; an unknown name is caught and returns -1, which callers treat
     * as "no such icon".
     */
    private int getDrawableId(String resourceName) {
        int drawableId = -1;
        try {
            Field field = R.drawable.class.getField(resourceName);
            // The R fields are static, so getInt takes null as the instance.
            drawableId = field.getInt(null);
        } catch (SecurityException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        return drawableId;
    }


    /**
     * 查找视图元素
     */
    private void findViews() {
        // All four ids are resolved against the activity's current content view; no later method
        // looks them up again.
        frameLayout = activity.findViewById(R.id.toolbarFrame);
        toolbar = activity.findViewById(R.id.toolbar);
        titleView = activity.findViewById(R.id.toolbar_title);
        backTextView = activity.findViewById(R.id.toolbar_backtext);
    }

    // 计算标题导航栏高度，并调整内容视图的 margin
    private void adjustContentMargin() {
        // Pushes the web view frame down by the toolbar height so the toolbar does not cover the
        // page content; any failure is caught and only printed.
        try {
            if (frameLayout == null) {
                return;
            }
            // A hidden toolbar leaves the margin exactly as it was; nothing here resets it to
            // zero.
            if (frameLayout.getVisibility() != View.VISIBLE) {
                return;
            }
            FrameLayout webviewFrame = activity.findViewById(R.id.webviewFrame);
            if (webviewFrame == null) {
                return;
            }
            int margin = 0;
            TypedValue tv = new TypedValue();
            // Uses the theme's actionBarSize in pixels; if the attribute does not resolve, it
            // falls back to 56dp, e.g. a density of 3.0 gives 168 px.
            if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                margin = TypedValue.complexToDimensionPixelSize(tv.data, appContext.getResources().getDisplayMetrics());
            } else {
                margin = (int) (DeviceUtils.getInstance(context).getScreenDensity() * 56);
            }

            // 设置顶部边界
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webviewFrame.getLayoutParams());
            // Copying the existing params keeps the width and height, but left, right and bottom
            // margins are set to zero along with the new top margin.
            params.setMargins(0, margin, 0, 0);
            webviewFrame.setLayoutParams(params);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示右上角图标（默认是隐藏的），可以通过此方法让图标显示出来
     *
     * @param menu
     * @param show
     */
    private void setMenuIconsVisible(Menu menu, boolean show) {
        // Calls the hidden setOptionalIconsVisible method through reflection so popup menu rows
        // can show icons; if the class or method is missing, the exception is printed and icons
        // stay hidden.
        try {
            Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Method method = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            // The invoke only succeeds when the menu is an instance of that internal class;
            // otherwise it throws and is caught below.
            method.invoke(menu, show);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null color is ignored and "transparent" makes the bar see-through; any other string goes
     * to Color.parseColor, which accepts forms like "#FF0000" and throws IllegalArgumentException
     * for unparseable text.
     */
    private void setStatusBarColor(String color) {
        LogUtils.logWithTag(logTag, "setStatusBarColor :" + color);
        if (color == null)
            return;

        if (color.equals("transparent")) {
            StatusBarHelper.setTransparent(activity, true);
        } else {
            StatusBarHelper.setStatusBarColor(activity, Color.parseColor(color));
        }
    }

    private void setStatusFontColor(String color) {
        LogUtils.logWithTag(logTag, "setStatusFontColor :" + color);
        // Only the exact string "black" turns on the light status bar mode (dark icons); null and
        // every other value, including "white", turn it off.
        if (color != null && color.equals("black")) {
            StatusBarHelper.setLightStatusBar(activity, true);
        } else {
            StatusBarHelper.setLightStatusBar(activity, false);
        }
    }


    /**
     * Fills the given menu from the state left by setOptionConfig and returns the same menu
     * object.
     */
    public Menu setOptionMenu(Menu menu) {
        // Default mode shows a single "more" icon with item id 999, always on the bar, and ignores
        // any stored items.
        if (menuMode != null && menuMode.equals("default")) {
            // 默认模式下只显示更多按钮
            MenuItem moreMenuItem = menu.add(Menu.NONE, 999, 1, "").setIcon(R.drawable.navigation_more);
            moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            // In custom mode, or before setOptionConfig has run, the stored array is walked by
            // index; null entries and entries with no title, type or icon are skipped but still
            // use up their index.
            if (menuItems != null && menuItems.isEmpty() == false) {
                for (int i = 0; i < menuItems.size(); i++) {
                    Object obj = menuItems.get(i);
                    if (obj != null) {
                        // Serialising and parsing back turns any entry type (map, bean or
                        // JSONObject) into a JSONObject, so fields can be read by name.
                        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));

                        String badge = jsonObject.getString("badge");
                        String title = jsonObject.getString("title");
                        String width = jsonObject.getString("width");
                        String fontSize = jsonObject.getString("fontSize");
                        String fontWeight = jsonObject.getString("fontWeight");
                        String color = jsonObject.getString("color");
                        String type = jsonObject.getString("type");
                        String icon = jsonObject.getString("icon");

                        // 有时候 type 为空，但是图标 image 不为空的情况。
                        if (StringUtils.isEmpty(title) == false) {

                            // Missing colour and size fall back to black and 18, so the size check
                            // below always passes.
                            if (StringUtils.isEmpty(color))
                                color = "#000000";
                            if (StringUtils.isEmpty(fontSize))
                                fontSize = "18";


                            SpannableString spanString = new SpannableString(title);
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(color));


                            spanString.setSpan(colorSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


                            if (StringUtils.isEmpty(fontSize) == false) {

                                // The size is given in dp because the second argument is true;
                                // "18" becomes an 18dp text span.
                                AbsoluteSizeSpan span = new AbsoluteSizeSpan(StringUtils.parseInt(fontSize), true);
                                spanString.setSpan(span, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            if (StringUtils.isEmpty(fontWeight) == false) {
                                if (fontWeight.equalsIgnoreCase("bold")) {
                                    StyleSpan span = new StyleSpan(Typeface.BOLD);


                                    spanString.setSpan(span, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else if (fontWeight.equalsIgnoreCase("italic")) {
                                    StyleSpan span = new StyleSpan(Typeface.ITALIC);
                                    spanString.setSpan(span, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                            }


                            // Both the item id and its order are set to the array index, so a
                            // selected item's id maps back to its position in the items array.
                            MenuItem item = menu.add(Menu.NONE, i, i, spanString);

                            // Indexes 0 and 1 go on the bar if there is room and later indexes go
                            // to the overflow; with entries 0, 1 and 2, only the third is always
                            // in the overflow, even if an earlier entry was skipped.
                            if (i > 1) {
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            } else {
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            }


                        } else if (StringUtils.isEmpty(type) == false || StringUtils.isEmpty(icon) == false) {

                            MenuItem item = null;

                            // A remote icon takes precedence over a bundled icon chosen by type.
                            if (StringUtils.isEmpty(icon) == false) {

                                // The item is added at once with an empty title so the menu
                                // appears immediately; its icon only shows after the download
                                // finishes.
                                item = menu.add(Menu.NONE, i, i, "");
                                final MenuItem menuItem = item;

                                // 异步处理远程图片下载
                                new Thread(new Runnable() {

                                    public void run() {
                                        try {
                                            // Loading runs off the main thread, and setIcon is
                                            // sent back through runOnUiThread because menu items
                                            // may only change on the UI thread; a null drawable or
                                            // an exception leaves the item without an icon.
                                            final Drawable drawable = ImageUtils.loadDrawable(icon);
                                            if (drawable != null) {
                                                activity.runOnUiThread(new Runnable() {

                                                    public void run() {
                                                        menuItem.setIcon(drawable);
                                                    }

                                                });

                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                }).start();

                                if (i <= 1) {
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                                } else {

                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                                }

                            } else if (StringUtils.isEmpty(type) == false) {
                                // 1、 如果icon 为空
                                // 2、 type 不为空的时候
                                String iconImageDrawable = "navigation_" + type.toLowerCase();
                                // The bundled name is "navigation_" plus the lowercased type, with
                                // a "white" suffix when color is "white": type "Share" with white
                                // gives "navigation_sharewhite".
                                if (color != null && color.equals("white")) {
                                    iconImageDrawable = "navigation_" + type.toLowerCase() + "white";
                                }

                                item = menu.add(Menu.NONE, i, i, "");
                                int drawableId = getDrawableId(iconImageDrawable);
                                if (drawableId != -1)       // 没有这个图标时不设图标
                                    item.setIcon(drawableId);
                                if (i <= 1) {
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                                } else {
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                                }
                            }


                        }
                    }
                    // Logs every entry, including null and skipped ones.
                    LogUtils.logWithTag(logTag, "setOptionButton customMenu item: " + obj);
                }
            }
        }
        return menu;
    }

    /**
     * Sets the navigation icon by precedence: hideIcon, then a remote icon, then systemIconColor,
     * then a bundled icon by type; the back text part below is applied on its own whatever icon
     * branch ran.
     */
    public void setBackButton(Object object) {

        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(object));

        LogUtils.logWithTag(logTag, "setBackButton config: " + object);

        String text = jsonObject.getString("text");
        String textColor = jsonObject.getString("textColor");
        String icon = jsonObject.getString("icon");
        String systemIconColor = jsonObject.getString("systemIconColor");
        String hideIcon = jsonObject.getString("hideIcon");
        String width = jsonObject.getString("width");
        String type = jsonObject.getString("type");

        // 标识显示图标还是隐藏图标
        if (StringUtils.isEmpty(hideIcon) == false) {

            // 清空导航图标
            if (toolbar != null)
                toolbar.setNavigationIcon(null);

            // With the icon removed, the text gets a fixed 40px left margin; the cast assumes the
            // text view sits directly inside the Toolbar.
            if (backTextView != null) {
                ViewGroup.MarginLayoutParams layoutParams = (Toolbar.LayoutParams) backTextView.getLayoutParams();
                layoutParams.leftMargin = 40;
                backTextView.setLayoutParams(layoutParams);
            }
        } else if (StringUtils.isEmpty(icon) == false && toolbar != null) {
            // The drawable loads on a new thread and toolbar.post applies it on the UI thread; a
            // null result keeps whatever icon was there.
            new Thread(new Runnable() {

                public void run() {

                    final Drawable drawable = ImageUtils.loadDrawable(icon);

                    toolbar.post(new Runnable() {

                        @Override
                        public void run() {

                            if (drawable != null) {


                                toolbar.setNavigationIcon(drawable);


                            }
                        }

                    });


                }

            }).start();
        } else if (StringUtils.isEmpty(systemIconColor) == false) {
            // Any value other than "white" selects the dark back icon.
            if (systemIconColor.equals("white")) {
                if (toolbar != null)
                    toolbar.setNavigationIcon(R.drawable.navigation_backwhite);
            } else {
                if (toolbar != null)
                    toolbar.setNavigationIcon(R.drawable.navigation_back);
            }
        } else if (StringUtils.isEmpty(type) == false) {
            // Uses the same "navigation_" plus lowercased type naming as the menu icons, without a
            // white variant.
            String iconImageDrawable = "navigation_" + type.toLowerCase();
            int drawableId = getDrawableId(iconImageDrawable);
            if (toolbar != null && drawableId != -1)       // 没有这个图标时保留原图标
                toolbar.setNavigationIcon(drawableId);
        }

        // Non-empty text shows the text button; an empty or missing text hides it in the else
        // branch.
        if (StringUtils.isEmpty(text) == false) {
            if (backTextView != null)
                backTextView.setText(text);
            if (backTextView != null)
                backTextView.setVisibility(View.VISIBLE);
            if (StringUtils.isEmpty(textColor) == false) {
                if (backTextView != null)
                    backTextView.setTextColor(Color.parseColor(textColor));
            } else {
                if (backTextView != null)
                    backTextView.setTextColor(Color.BLACK);
            }
            // Width is in pixels and only values above zero are used.
            if (StringUtils.isEmpty(width) == false) {
                int myWidth = StringUtils.parseInt(width);
                if (myWidth > 0) {
                    if (backTextView != null)
                        backTextView.getLayoutParams().width = myWidth;
                }
            }

            String fontSize = jsonObject.getString("fontSize");
            String fontWeight = jsonObject.getString("fontWeight");
            // Size defaults to 16, and setTextSize with one float argument takes scaled pixels
            // (sp).
            float fontSizeValue = 16;
            if (StringUtils.isEmpty(fontSize) == false)
                fontSizeValue = StringUtils.parseFloat(fontSize);
            if (backTextView != null)
                backTextView.setTextSize(fontSizeValue);
            if (StringUtils.isEmpty(fontWeight) == false) {
                // Unlike the menu items, the weight match here is case-sensitive, so "Bold" is
                // ignored; the style is added on top of the current typeface.
                if (fontWeight.equals("bold")) {
                    if (backTextView == null)
                        return;
                    backTextView.setTypeface(backTextView.getTypeface(), Typeface.BOLD);
                } else if (fontWeight.equals("italic")) {
                    if (backTextView == null)
                        return;
                    backTextView.setTypeface(backTextView.getTypeface(), Typeface.ITALIC);
                }
            }
        } else {
            if (backTextView != null)
                backTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies settings in a fixed order: nested back button config, title text and width, an
     * optional reset to defaults, then background image, colour or border; later steps override
     * the status bar and colours set by earlier ones.
     */
    public void setTitleBar(Object object) {
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(object));

        String title = jsonObject.getString("title");
        String image = jsonObject.getString("image");
        String width = jsonObject.getString("width");

        String backgroundColor = jsonObject.getString("backgroundColor");
        String backgroundColorAlpha = jsonObject.getString("backgroundColorAlpha");
        // Alpha defaults to 1 when not given and is passed on to the style and shadow calls.
        float backgroundAlpha = 1f;
        if (StringUtils.isEmpty(backgroundColorAlpha) == false)
            backgroundAlpha = StringUtils.parseFloat(backgroundColorAlpha);
        String borderBottomColor = jsonObject.getString("borderBottomColor");
        String reset = jsonObject.getString("reset");
        if (StringUtils.isEmpty(reset))
            reset = "";

        // backButtonConfig arrives as a JSON string and is parsed into an object before being
        // handed to setBackButton.
        String backButtonConfig = jsonObject.getString("backButtonConfig");

        if (StringUtils.isEmpty(backButtonConfig) == false) {
            setBackButton(JSON.parseObject(backButtonConfig));
        }

        // An empty or missing title clears the title text rather than leaving the previous one.
        if (StringUtils.isEmpty(title) == false) {
            if (titleView != null)
                titleView.setText(title);
        } else {
            if (titleView != null)
                titleView.setText("");
        }
        if (StringUtils.isEmpty(width) == false) {
            int myWidth = StringUtils.parseInt(width);
            if (myWidth > 0) {
                if (titleView != null)
                    titleView.getLayoutParams().width = myWidth;
            }
        }

        // Reset first styles a white toolbar, which sets a white status bar with dark icons, then
        // these later calls override that to a transparent status bar with light text and restore
        // the dark back icon and black title.
        if (reset.equals("1")) {
            setToolbarStyle("#FFFFFF", 1.0f, "#FFFFFF");
            if (toolbar != null)
                toolbar.setNavigationIcon(R.drawable.navigation_back);
            if (titleView != null)
                titleView.setTextColor(Color.parseColor("#000000"));
            setStatusBarColor("transparent");
            setStatusFontColor("white");
        }

        // An image beats a background colour, which beats a bare border colour; with an image the
        // shadow changes only if a border colour is given.
        if (StringUtils.isEmpty(image) == false) {
            setBackgroundImage(image);
            if (StringUtils.isEmpty(borderBottomColor) == false) {
                setShadowColor(borderBottomColor, backgroundAlpha);
            }
        } else if (StringUtils.isEmpty(backgroundColor) == false) {
            setToolbarStyle(backgroundColor, backgroundAlpha, borderBottomColor);
        } else if (StringUtils.isEmpty(borderBottomColor) == false) {
            setShadowColor(borderBottomColor, backgroundAlpha);
        }
    }

    /**
     * Styles the toolbar for a background colour; "transparent" is handled separately and never
     * adjusts the content margin.
     */
    public void setToolbarStyle(String backgroundColor, float backgroundAlpha, String borderBottomColor) {
        // Transparent mode makes the title, back text and back icon white so they show over the
        // page content.
        if (backgroundColor != null && backgroundColor.equals("transparent")) {
            // 设置标题上的标题颜色
            if (titleView != null)
                titleView.setTextColor(Color.parseColor("#FFFFFF"));
            if (backTextView != null)
                backTextView.setTextColor(Color.parseColor("#FFFFFF"));
            if (toolbar != null)
                toolbar.setBackgroundColor(Color.TRANSPARENT);

            // 设置系统状态栏背景色
            setStatusBarColor("transparent");
            setStatusFontColor("white");
            // 设置标题上的返回按钮图标，白色
            if (toolbar != null)
                toolbar.setNavigationIcon(R.drawable.navigation_backwhite);
        } else {
            // 先计算标题导航栏的高度，然后调整内容视图的 margin
            adjustContentMargin();

            // 设置系统状态栏背景
            setStatusBarColor(backgroundColor);

            // Only "#FFFFFF" in any letter case gets dark status icons and a black title; "#FFF"
            // or "white" get white text, e.g. "#ffffff" is black text on white.
            if (backgroundColor != null && backgroundColor.equalsIgnoreCase("#FFFFFF")) {
                // 设置系统状态栏字体颜色为黑色
                setStatusFontColor("black");
                // 设置标题上的字体颜色，黑色
                if (titleView != null)
                    titleView.setTextColor(Color.parseColor("#000000"));
            } else {
                // 设置系统状态栏字体颜色为白色
                setStatusFontColor("white");
                // 设置标题上的字体颜色，白色
                if (titleView != null)
                    titleView.setTextColor(Color.parseColor("#FFFFFF"));
            }
            // 设置标题上的背景色
            if (toolbar != null)
                toolbar.setBackgroundColor(Color.parseColor(backgroundColor));

            // With no border colour the shadow takes the background colour, so no line is seen
            // under the bar.
            if (StringUtils.isEmpty(borderBottomColor)) {
                setShadowColor(backgroundColor, backgroundAlpha);

            } else {
                setShadowColor(borderBottomColor, backgroundAlpha);
            }


        }
    }

    /**
     * Downloads the background image on a new thread and sets it on the UI thread through
     * toolbar.post; a null drawable keeps the current background.
     */
    public void setBackgroundImage(final String image) {
        if (image != null && !StringUtils.isEmpty(image)) {
            if (toolbar != null) {
                new Thread(new Runnable() {

                    public void run() {
                        final Drawable drawable = ImageUtils.loadDrawable(image);
                        toolbar.post(new Runnable() {

                            @Override
                            public void run() {


                                if (drawable != null) {


                                    toolbar.setBackground(drawable);


                                }
                            }

                        });
                    }
                }).start();
            }
        }
    }

    /**
     * The shadow view's background must be a GradientDrawable, as it is cast directly; its fill is
     * replaced with the parsed colour.
     */
    public void setShadowColor(String shadowColor, float alpha) {

        View shadowView = activity.findViewById(R.id.toolbar_shadow_view);
        if (shadowView != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) shadowView.getBackground();
            gradientDrawable.setColor(Color.parseColor(shadowColor));
        }


    }

    // 设置顶部导航样式
    public void setOptionConfig(Object object) {

        // Chooses the menu mode used by setOptionMenu and then asks the activity to rebuild its
        // options menu.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(object));
        String reset = jsonObject.getString("reset");

        if (StringUtils.isEmpty(reset)) {
            reset = "";
        }

        // Reset "1" switches to the single "more" button and reads preventDefault; any
        // preventDefault value other than "1", including a missing one, clears the flag.
        if (reset.equals("1")) {

            menuMode = "default";
            String preventDefault = jsonObject.getString("preventDefault");
            if (preventDefault != null && preventDefault.equals("1")) {
                this.preventDefault = true;
            } else {
                this.preventDefault = false;
            }
        } else {
            // Stored items are replaced only by a non-empty array, so sending an empty or missing
            // "items" list keeps the previous items on screen.
            menuMode = "custom";
            JSONArray menuItems = jsonObject.getJSONArray("items");
            if (menuItems != null && menuItems.isEmpty() == false) {
                this.menuItems = menuItems;
            }
        }
        // invalidateOptionsMenu makes the system recreate the options menu, which is when the new
        // mode and items take effect.
        activity.invalidateOptionsMenu();
    }

    /**
     * Only "show" shows the toolbar; null or any other value hides it. The margin is adjusted
     * after showing because adjustContentMargin does nothing while the frame is hidden.
     */
    public void setToolbarVisible(String show) {
        if (show != null && show.equals("show")) {
            if (frameLayout != null)
                frameLayout.setVisibility(View.VISIBLE);
            adjustContentMargin();
        } else {
            if (frameLayout != null)
                frameLayout.setVisibility(View.GONE);
        }

    }

    /**
     * The flag starts as hidden and is cleared only for "show", so null or any other value hides
     * the menu; the menu rebuild then reads the flag.
     */
    public void setMenuHidden(String menuHidden) {

        this.menuHidden = true;
        if (menuHidden != null && menuHidden.equals("show")) {
            this.menuHidden = false;
        }

        activity.invalidateOptionsMenu();

    }

    /**
     * Builds a popup from the "items" array, anchored to the toolbar's end edge, and reports the
     * chosen index back through the bridge; nothing happens when there is no toolbar.
     */
    public void showPopMenu(Object object) {

        if (toolbar == null) {
            return;
        }

        final JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(object));

        JSONArray menuItems = jsonObject.getJSONArray("items");

        PopupMenu popupMenu = new PopupMenu(context, toolbar, Gravity.END, R.attr.popupMenuStyle, R.style.ToolbarPopupTheme);
        Menu menu = popupMenu.getMenu();
        // Popup menus hide item icons by default, so they are turned on before items are added.
        setMenuIconsVisible(menu, true);

        if (menuItems != null && menuItems.isEmpty() == false) {

            for (int i = 0; i < menuItems.size(); i++) {
                Object obj = menuItems.get(i);
                if (obj != null) {
                    JSONObject jsonItem = JSON.parseObject(JSON.toJSONString(obj));

                    String title = jsonItem.getString("title");
                    String icon = jsonItem.getString("icon");

                    // Entries with neither title nor icon are skipped, but their index is still
                    // used up; a missing title becomes an empty string so icon-only rows can still
                    // be added.
                    if (StringUtils.isEmpty(title) == false || StringUtils.isEmpty(icon) == false) {
                        if (StringUtils.isEmpty(title)) {
                            title = "";
                        }
                        // The item id is the array index, and the click listener sends that id
                        // back to the page.
                        final MenuItem menuItem = menu.add(Menu.NONE, i, i, title);

                        if (StringUtils.isEmpty(icon) == false) {
                            // 异步处理远程图片下载
                            new Thread(new Runnable() {

                                public void run() {
                                    try {
                                        final Drawable drawable = ImageUtils.loadDrawable(icon);
                                        if (drawable != null) {
                                            activity.runOnUiThread(new Runnable() {

                                                public void run() {
                                                    menuItem.setIcon(drawable);
                                                }

                                            });
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            }).start();
                        }
                    }

                }
            }
        }

        // Sends {"index": id} to the page's handler; returning false means the click is not marked
        // as handled here.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("index", item.getItemId());
                bridge.callHandler("customNavigation.showPopMenuOnClickLinstener", resultJson.toJSONString());

                return false;
            }
        });

        // Dismissal sends index -1; choosing an item also closes the popup, so the page can get
        // the item's index followed by -1.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {

                JSONObject resultJson = new JSONObject();
                resultJson.put("index", -1);
                bridge.callHandler("customNavigation.showPopMenuOnClickLinstener", resultJson.toJSONString());

            }
        });

        // The popup shows right away, so icons still downloading appear on the open popup once
        // runOnUiThread sets them.
        popupMenu.show();


    }
}
