/*
 * Shows three inflated guide pages in a ViewPager, each with buttons that leave through
 * openWorkActivity. That method writes a flag, opens WorkActivity and finishes. onCreate builds
 * the pager, asks for any missing phone and network permissions through PermissionActivity, and,
 * when online, starts six background threads that fetch page data and images through
 * ImageCacheApi. The threads run independently of the pager and of each other.
 */
package com.dratara.app.xgapp.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.AppException;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.api.ImageCacheApi;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.permission.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * 三个引导页， 第三个是开始，
 */
public class GuideActivity extends BaseActivity {

    private final String tag = "GuideActivity";
    AppContext appContext =AppContext.getInstance();
    /**
     * Filled once in initViewPager. The adapter hands out these same instances, so page views are
     * never recreated.
     */
    private final List<View> pageViews = new ArrayList<>();

    private void startPreloadTasks(){
        // When offline, all preloading is skipped, and nothing in this class retries it later.
        if(!appContext.isNetworkConnected()){
            return;
        }
        LogUtils.logWithTag(tag, "createAsyncTaskBackGround");
        //回到后台获取数据
        new Thread( ()-> loadMmData() ).start();
        new Thread( ()-> loadBoyData() ).start();
        new Thread( ()-> loadDmData() ).start();
        new Thread( ()-> loadBookshelfData() ).start();
        new Thread( ()-> loadDiscoveryData() ).start();
        new Thread( ()-> loadConfig() ).start();
    }

    private void initViewPager(){
        // 初始化引导页
        ViewPager viewPager = this.findViewById(R.id.view_pager);
        LayoutInflater inflater = LayoutInflater.from(this);

        View v1 = inflater.inflate(R.layout.guidance01, null);
        View v2 = inflater.inflate(R.layout.guidance02, null);
        View v3 = inflater.inflate(R.layout.guidance03, null);

        pageViews.add(v1);
        pageViews.add(v2);
        pageViews.add(v3);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The identity test works because instantiateItem returns the page view itself as
                // the key.
                return view == object;
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // Removing the view lets ViewPager add the same instance again when the page
                // returns; adding a view that still has a parent would throw
                // IllegalStateException.
                container.removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = pageViews.get(position);
                container.addView(view);
                return view;
            }
        };

        viewPager.setAdapter(pagerAdapter);

        // 第三页的设置
        Button button03 = v3.findViewById(R.id.start_btn);
        // Only page three's start button gets this size and colour. All four buttons in the pager
        // lead to openWorkActivity.
        button03.setTextSize(22);
        button03.setTextColor(Color.parseColor("#ffc66d"));
        button03.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWorkActivity();
                    }
                });
        // 第一页的设置
        Button button01 = v1.findViewById(R.id.skip_btn);
        button01.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWorkActivity();
                    }
                });
        // 第二页的设置
        Button button02 = v2.findViewById(R.id.skip_btn);
        button02.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWorkActivity();
                    }
                });
        // 第三页的设置
        Button button03Skip = v3.findViewById(R.id.skip_btn);
        button03Skip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWorkActivity();
                    }
                });
    }

    private void loadMmData(){
        try{
            // Only AppException is caught and printed; any other exception ends this thread
            // uncaught. The other loaders follow the same pattern.
            ImageCacheApi.fetchPageData(appContext, "mm");
        }
        catch (AppException e){
            e.printStackTrace();
        }
    }

    private void loadBoyData(){
        try{
            ImageCacheApi.fetchPageData(appContext, "boy");
        }
        catch (AppException e){
            e.printStackTrace();
        }
    }

    private void loadDmData(){
        try{
            ImageCacheApi.fetchPageData(appContext, "dm");
        }
        catch (AppException e){
            e.printStackTrace();
        }
    }

    private void loadBookshelfData(){
        try{
            ImageCacheApi.fetchPageData(appContext, "bookshelf");
        }
        catch (AppException e){
            e.printStackTrace();
        }
    }

    private void loadDiscoveryData(){
        try{
            ImageCacheApi.fetchPageData(appContext, "discovery");
        }
        catch (AppException e){
            e.printStackTrace();
        }
    }

    private void loadConfig(){
        try{
            ImageCacheApi.cacheAppImages(appContext);
        }
        catch (AppException e){
            e.printStackTrace();
        }
    }

    public void requestPermissions() {
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        };
        PermissionChecker checker = new PermissionChecker(this);
        // The request starts only if at least one of the three permissions is denied.
        if (checker.hasDeniedPermission(permissions)) {
            startPermissionRequest(permissions);
        }
    }

    public void openWorkActivity() {
        // Writes "no" under "first_open_v10113" before leaving. finish then removes the guide from
        // the back stack, so Back from WorkActivity does not return here.
        appContext.saveValue("first_open_v10113", "no");
        startActivity(new Intent(this, WorkActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come first so initViewPager can find view_pager. The permission
        // request and the preloading then start without waiting for each other.
        setContentView(R.layout.guide);
        initViewPager();
        requestPermissions();
        startPreloadTasks();
    }
/**
 * 申请权限
 */
    public void startPermissionRequest(String[] permissions) {
        // 6000 is the request code handed to PermissionActivity.
        PermissionActivity.startPermissionRequest(this,6000, permissions);
    }

}
