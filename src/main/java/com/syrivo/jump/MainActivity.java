/*
 * Runs the app's four-tab home screen: daily jump-rope totals with manual entry, the friends list,
 * the "find" article feed, and a settings and menu tab. Every list and counter is drawn from the
 * local JumpDB through DBTools. Server replies either reach onTaskSucess, which dispatches on the
 * reply's "operFlag" field, or come from the two pull-to-refresh AsyncTasks. In both cases the
 * data is written to the database first and the views then re-read it. Avatar and title-image
 * downloads run on background pools and post a Handler message so the lists are rebuilt on the UI
 * thread. currentUserBean must be loaded before any listener fires, because nearly every request
 * and query uses its userId.
 */
package com.syrivo.jump;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.activity.find.InformationShowActivity;
import com.syrivo.jump.activity.friends.FriendAddActivity;
import com.syrivo.jump.activity.friends.FriendDetailActivity;
import com.syrivo.jump.activity.friends.FriendTipsActivity;
import com.syrivo.jump.activity.more.AboutUsActivity;
import com.syrivo.jump.activity.more.AnnounceActivity;
import com.syrivo.jump.activity.more.FeedbackActivity;
import com.syrivo.jump.activity.more.MyDetailSetActivity;
import com.syrivo.jump.activity.more.PersonMsgActivity;
import com.syrivo.jump.activity.more.SafeSetActivity;
import com.syrivo.jump.activity.more.ShopActivity;
import com.syrivo.jump.activity.others.HintActivity;
import com.syrivo.jump.activity.sports.MySportBarChartActivity;
import com.syrivo.jump.activity.sports.SportsDetailActivity;
import com.syrivo.jump.activity.sports.SportsMainPlanActivity;
import com.syrivo.jump.adapter.FindPullListAdapter;
import com.syrivo.jump.adapter.FriendListAdapter;
import com.syrivo.jump.bean.FindBean;
import com.syrivo.jump.bean.FriendBean;
import com.syrivo.jump.bean.SportsBean;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.ITaskCallBack;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.database.UserBean;
import com.syrivo.jump.common.system.SDCardTools;
import com.syrivo.jump.common.widget.PullToRefreshBase;
import com.syrivo.jump.common.widget.PullToRefreshListView;
import com.syrivo.jump.service.UpdateService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class MainActivity extends TabActivity implements ITaskCallBack
{

    TabHost tabHost;
    TabWidget tabWidget;

    /**
     * Time in epoch millis of the last back press that showed the exit toast. Because it starts at
     * 0, the first back press always shows the toast instead of exiting.
     */
    private long firstTime = 0;
    /**
     * Holds the 1-based tab id parsed from the tab tag ("1" to "4"). TabHost.getCurrentTab, used
     * by updateTabStyle, is 0-based instead.
     */
    private int currentTab = 1;

    // ----------运动------------
    private int currentJumpNum = 0;
    /**
     * Together with currentJumpNum, mirrors the totals shown for the date in lastJumpTimeTextView.
     * Manual entry adds to both, and server replies for sports info overwrite both, so they must
     * stay in step with the labels.
     */
    private int currentCalori = 0;
    /**
     * Its text doubles as state. It holds either the "无数据" placeholder or the date of the
     * displayed totals. Manual entry compares it with today's yyyy-MM-dd to decide whether to
     * restart the count, and the detail button refuses to open while it shows the placeholder.
     */
    private TextView lastJumpTimeTextView;
    private TextView todayJumpNumTextView;
    private TextView todayTotalCaloriTextView;
    private ImageView sportsDetailButton;
    private LinearLayout sportsHistoryButton;
    private LinearLayout sportsPlanButton;
    /**
     * Tapping this area opens the manual jump-count entry dialog wired up in onCreate.
     */
    private FrameLayout jumpNumShowlayout;


    // --------------更多----------------
    private FrameLayout personMsgFrameLayout;
    /**
     * Unread-message badge. freshPersonMsgNum shows it only when the count stored in preferences
     * is above zero.
     */
    private TextView personMsgNumTextView;
    private LinearLayout myDetailSet;// 我的资料
    private LinearLayout safeSet;// 安全设置
    private LinearLayout myShop;// 我的商店
    private FrameLayout announce;// 公告中心
    private FrameLayout feedback;// 意见反馈
    private LinearLayout aboutSoftware;// 关于软件
    private LinearLayout checkNewVersion;// 检测新版本

    // ----------------当前用户信息--------------------
    private SharedPreferences publicSp;

    /**
     * Opened once in onCreate and shared by the UI thread and every background download thread
     * that writes avatar or title paths back through DBTools.
     */
    private JumpDB jumpDB;

    /**
     * Loaded in onCreate and reloaded when the fourth tab is opened or a child screen returns
     * result code 2. Request parameters and database queries read its userId, so it must not be
     * null when any listener runs.
     */
    private UserBean currentUserBean;

    private ImageView touxiang;
    private TextView touxiangTextView;

    // ------------------朋友----------------------
    private LinearLayout friendAddButton;// 添加好友按钮

    /**
     * The pull-to-refresh wrapper for the friends list. Adapters are set on its inner ListView
     * (mListView), while onRefreshComplete is called on the wrapper.
     */
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;


    private FriendListAdapter friendsListItemAdapter;// 好友列表adapter
    /**
     * Rebuilt from scratch by every freshFriendListView call. Row 0 of this list is always the
     * fixed "new friends" entry, and real friends follow it.
     */
    private ArrayList<HashMap<String, Object>> firendsListItem; // 好友列
    /**
     * Each pull gesture starts a fresh GetDataTask, passing the widget's refresh type. An
     * AsyncTask instance can run only once, so a new one is needed per pull.
     */
    PullToRefreshBase.OnRefreshListener mOnrefreshListener = new PullToRefreshBase.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            new GetDataTask(mPullRefreshListView.getRefreshType()).execute();
        }
    };

    // ---------------检测新版本-----------------------
    private JumpHttpClient checkNewVersionClient;

    // ------------返回的tips信息------------------------
    private JSONArray returnTipsJsonArray;

    /**
     * Filled on the calling thread in the "friendTips" branch of onTaskSucess and then read by the
     * background thread that downloads tip avatars. It is replaced on every such reply.
     */
    private List<FriendBean> tipQueryTouxiangList;

    /**
     * Filled in GetDataTask.onPostExecute and read by the background thread that downloads friend
     * avatars in a pool.
     */
    private List<FriendBean> friendQueryTouxiangList;

    /**
     * Size of the friend avatar batch. The waiting thread polls until finishUpdateFirendsNum
     * reaches this value.
     */
    private int totalUpdateFriendsNum;
    /**
     * Incremented by pool threads inside synchronized(MainActivity.this), because ++ is a
     * read-modify-write. It is volatile so the polling thread sees each new value without holding
     * the lock.
     */
    private volatile int finishUpdateFirendsNum;

    // ------------我的同城朋友数-------------------
    private TextView myCityFriendNumTextView;
    private ImageView myCityFriendNumCloseButton;
    private FrameLayout myCityFriendNumFrameLayout;
    /**
     * "true" or "false", read from preferences on each switch to the friends tab. It defaults to
     * "true" and is set to "false" once the user closes the same-city banner, which stops the
     * banner query.
     */
    private String myCityFriendNumFlag;

    // ----------------发现列表---------------------------
    private PullToRefreshListView findPullRefresh;
    private ListView findPullListView;
    /**
     * Row maps for the find list, rebuilt by every freshFindPullListView call from the find rows
     * in the database.
     */
    private ArrayList<HashMap<String, Object>> findPullListItem; // 看看列表
    private FindPullListAdapter findPullListItemAdapter;// 看看列表adapter
    /**
     * Each pull on the find list starts a new GetFindDataTask with the widget's refresh type.
     */
    PullToRefreshBase.OnRefreshListener findPullRefreshListener = new PullToRefreshBase.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            new GetFindDataTask(findPullRefresh.getRefreshType()).execute();
        }
    };

    // ---------------延迟------------------------------
    private long friendRefreshStartTime;
    /**
     * friendRefreshStartTime and friendRefreshEndTime bracket a friend refresh. They are used to
     * keep the refresh spinner up for at least 1400 ms.
     */
    private long friendRefreshEndTime;
    /**
     * findRefreshStartTime and findRefreshEndTime play the same minimum-duration role for the find
     * refresh. The start is stamped at the beginning of the background request.
     */
    private long findRefreshEndTime;
    private long findRefreshStartTime;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread. Background download threads use it to rebuild lists without touching views
     * directly.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Code 2: friend avatars finished downloading. Rebuild the list from the database
                // and stop the pull spinner.
                case 2:
                    freshFriendListView();
                    mPullRefreshListView.onRefreshComplete();

                    break;

                // Code 3: find title images finished after a tab switch or returning screen, where
                // no spinner was started. Only the list is rebuilt.
                case 3:
                    freshFindPullListView();
                    break;

                // Code 4: find title images finished after a pull. Rebuild the list and stop the
                // spinner.
                case 4:
                    freshFindPullListView();
                    findPullRefresh.onRefreshComplete();
                    break;

            }
        }
    };

    private File updateApk;

    /**
     * Setup order matters. The database and current user are loaded before the tab listener and
     * the click handlers can use them. The initial tab is selected before the change listener is
     * registered, so no callback fires while the views it uses are still unassigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers the activity with BaseActivity, whose exit() is used by the double-back quit
        // and the forced-update exit.
        BaseActivity.addActivity(this);
        BaseActivity.setCurrentActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Opens the local database "jump08.db", whose version comes from
        // DataCenter.databaseVersion.
        jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);

        // 1.1 获取当前用户信息
        currentUserBean = DBTools.getCurrentUser(jumpDB);

        // 当前应用配置文件
        publicSp = getSharedPreferences("jumpConfig", Context.MODE_PRIVATE);
        // 1.2获取未读消息数目
        personMsgNumTextView = (TextView) findViewById(R.id.personMsgNumTextView);
        // Shows the unread count cached in preferences right away, before any server reply updates
        // it.
        freshPersonMsgNum();

        // 2 获取TabHost对象
        tabHost = getTabHost();
        tabHost.setup();

        // 获取TabWidget对象
        tabWidget = tabHost.getTabWidget();
        // 设置tab标签
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator("运 动", getResources().getDrawable(R.drawable.tabitem1))
                .setContent(R.id.tabFirst));
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator("绳 友", getResources().getDrawable(R.drawable.tabitem2))
                .setContent(R.id.tabSecond));
        tabHost.addTab(tabHost.newTabSpec("3").setIndicator("看 看", getResources().getDrawable(R.drawable.tabitem3))
                .setContent(R.id.tabThrid));
        tabHost.addTab(tabHost.newTabSpec("4").setIndicator("更 多", getResources().getDrawable(R.drawable.tabitem4))
                .setContent(R.id.tabFourth));

        // Selected before setOnTabChangedListener, so the sports block at the end of onCreate,
        // rather than the listener, fills the first tab.
        tabHost.setCurrentTab(0);

        // Styles every default indicator: 60 dp high with 14 sp fake-bold gray title text. It
        // relies on each indicator holding an android.R.id.title TextView.
        for (int i = 0; i < tabWidget.getChildCount(); i++)
        {
            tabWidget.getChildAt(i).getLayoutParams().height = Lib.dip2px(this, 60.0f);
            TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(14);
            tv.getPaint().setFakeBoldText(true);
            tv.setTextColor(this.getResources().getColorStateList(R.color.gray_font_color));
        }
        // Applies the highlight for the initially selected tab. Later tab changes re-apply it at
        // the end of the listener.
        updateTabStyle(tabHost);
        // Reduces the TabHost's bottom padding by 5 pixels from its current value.
        tabHost.setPadding(tabHost.getPaddingLeft(), tabHost.getPaddingTop(), tabHost.getPaddingRight(),
                tabHost.getPaddingBottom() - 5);

        tabHost.setBackgroundResource(R.drawable.commonbackground);

        tabHost.setOnTabChangedListener(new OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                // 根据tab id,判断点击哪个tab按钮
                switch (Integer.valueOf(tabId))
                {
                    case 1: // 第一个TAB
                    {
                        currentTab = 1;
                        // Recomputes the latest day's totals from local records on every visit to
                        // the sports tab. Changes made in other screens show without a restart.
                        SportsBean mySportsBean = getSportsBeanInfo(jumpDB, currentUserBean.getUserId());

                        if (mySportsBean != null)
                        {

                            lastJumpTimeTextView.setText(mySportsBean.getCreateDate());
                            todayJumpNumTextView.setText(String.valueOf(mySportsBean.getJumpNum()));
                            todayTotalCaloriTextView.setText(String.valueOf(mySportsBean.getCalori()));

                            currentJumpNum = mySportsBean.getJumpNum();
                            currentCalori = mySportsBean.getCalori();

                            // getSportsBeanInfo puts "yes" in editDate when none of that day's
                            // records carries a key. In that case the server's last totals are
                            // requested. Otherwise, records not yet uploaded are posted without a
                            // progress display.
                            if ("yes".equals(mySportsBean.getEditDate()))
                            {
                                JumpHttpClient querySportClient = new JumpHttpClient(MainActivity.this, false, false);
                                Map paramMap = new HashMap();
                                paramMap.put("errorFlag", "getLastSportsInfoByUserId");
                                // Only this call adds a checkTime parameter, holding the current
                                // epoch millis. The matching requests in onCreate send only
                                // errorFlag.
                                String checkTime = String.valueOf(new Date().getTime());
                                paramMap.put("checkTime", checkTime);
                                querySportClient.get("/sportsAction.do?method=getLastSportsInfoByUserId", paramMap, true, jumpDB);
                            }
                            else
                            {
                                upLoadNoJumpInfo(false, false);
                            }

                        }
                        else
                        {
                            lastJumpTimeTextView.setText("无数据");
                            todayJumpNumTextView.setText("0");
                            todayTotalCaloriTextView.setText("0");
                            currentJumpNum = 0;
                            currentCalori = 0;

                            JumpHttpClient querySportClient = new JumpHttpClient(MainActivity.this, false, false);
                            Map paramMap = new HashMap();
                            paramMap.put("errorFlag", "getLastSportsInfoByUserId");
                            querySportClient.get("/sportsAction.do?method=getLastSportsInfoByUserId", paramMap, true, jumpDB);

                        }

                        break;
                    }
                    case 2: // 第二个TAB
                    {
                        currentTab = 2;
                        // Defaults to "true", so the same-city friend count is requested on each
                        // visit until the user closes the banner.
                        myCityFriendNumFlag = publicSp.getString("myCityFriendNumFlag", "true");
                        if ("true".equals(myCityFriendNumFlag))
                        {

                            JumpHttpClient queryMyCityFriendNumClient = new JumpHttpClient(MainActivity.this, false, false);
                            Map paramMap = new HashMap();
                            paramMap.put("userId", currentUserBean.getUserId());
                            // The reply arrives in onTaskSucess as "queryMyCityFriendNum", which
                            // makes the banner visible.
                            queryMyCityFriendNumClient.get("/friendsAction.do?method=queryMyCityFriendNum", paramMap, false, null);

                        }

                        // Only redraws from the database. Fetching friends from the server happens
                        // through pull-to-refresh.
                        freshFriendListView();
                        break;
                    }
                    case 3: // 第三个TAB
                    {
                        currentTab = 3;
                        // Cached finds are shown first. The request's reply, handled as
                        // "getAllFindsInfo", stores the fresh list and starts the title image
                        // downloads.
                        freshFindPullListView();
                        JumpHttpClient queryFindsClient = new JumpHttpClient(MainActivity.this, false, false);
                        Map paramMap = new HashMap();
                        paramMap.put("userId", currentUserBean.getUserId());
                        queryFindsClient.get("/commonAction.do?method=getAllFindsInfo", paramMap, false, null);
                        break;
                    }
                    case 4: // 第四个TAB
                    {
                        currentTab = 4;
                        // Reloads the user because the detail screens may have changed the name or
                        // avatar. If the avatar bitmap cannot be loaded, the previous image stays.
                        currentUserBean = DBTools.getCurrentUser(jumpDB);
                        Bitmap touxiangPic = SDCardTools.getBitmapByPath(currentUserBean.getTouxiang());
                        if (touxiangPic != null)
                        {
                            touxiang.setImageBitmap(touxiangPic);
                        }

                        touxiangTextView.setText(currentUserBean.getUserName());
                        freshPersonMsgNum();

                        JumpHttpClient queryPersonMsgClient = new JumpHttpClient(MainActivity.this, false, false);
                        Map paramMap = new HashMap();
                        paramMap.put("userId", currentUserBean.getUserId());
                        queryPersonMsgClient.get("/commonAction.do?method=getPersonMsgUnReadNum", paramMap, false, null);
                        break;
                    }
                }

                // Runs after every tab switch so exactly one indicator shows the selected style.
                updateTabStyle(tabHost);
            }

        });

        // --------------start 运动---------------------
        SportsBean mySportsBean = getSportsBeanInfo(jumpDB, currentUserBean.getUserId());

        lastJumpTimeTextView = (TextView) findViewById(R.id.lastJumpTime);
        todayJumpNumTextView = (TextView) findViewById(R.id.todayJumpNum);

        jumpNumShowlayout = (FrameLayout) findViewById(R.id.jumpNumShowlayout);
        // The manual entry dialog limits input to digits and five characters, so the largest typed
        // value is 99999.
        jumpNumShowlayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new Builder(MainActivity.this);
                builder.setTitle("请输入跳绳数");
                builder.setIcon(android.R.drawable.ic_dialog_info);

                final EditText inputEditText = new EditText(MainActivity.this);
                inputEditText.setSingleLine(true);
                inputEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                InputFilter[] filters =
                { new LengthFilter(5) };
                inputEditText.setFilters(filters);
                builder.setView(inputEditText);

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface inputDialog, int which)
                    {
                        String inputStringValue = inputEditText.getText().toString().trim();
                        // 显示的不是今天的合计时，今天从0算起
                        final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        if (!today.equals(lastJumpTimeTextView.getText().toString()))
                        {
                            currentJumpNum = 0;
                            currentCalori = 0;
                        }

                        // Checks run in this order: empty, non-numeric (Lib.checkIsNumber), zero,
                        // daily cap, then per-entry cap. Each failure only shows a toast.
                        if ("".equals(inputStringValue))
                        {
                            showLongToast("输入跳绳数不能为空~");
                        }
                        else if (!Lib.checkIsNumber(inputStringValue))
                        {
                            showLongToast("输入跳绳数必须为数字~");
                        }
                        else
                        {
                            int checkJumpNum = Integer.valueOf(inputStringValue);
                            if (checkJumpNum == 0)
                            {
                                showLongToast("输入跳绳数必须大于0~");
                            }
                            else if (currentJumpNum + checkJumpNum >= 99999)
                            {
                                showLongToast("今日跳绳数不能超过99999~");
                            }
                            else if (checkJumpNum <= 20000)
                            {
                                AlertDialog.Builder builder = new Builder(MainActivity.this);
                                builder.setTitle("确认");
                                builder.setMessage("您输入的跳绳数为" + inputEditText.getText().toString() + ",输入后该数值不可修改，您是否确认？");
                                // The confirm action is bound to the dialog's negative-button slot
                                // and cancel to the positive slot. Each handler dismisses both the
                                // input and the confirmation dialog.
                                builder.setNegativeButton("确认", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface confirmDialog, int which)
                                    {
                                        inputDialog.dismiss();
                                        confirmDialog.dismiss();
                                        // Checks the text again because the confirmation reads the
                                        // EditText directly, not the value validated above.
                                        if (!"".equals(inputEditText.getText().toString().trim()))
                                        {
                                            // 插入跳绳记录
                                            SportsBean sb = new SportsBean();
                                            // The record key is the device's ANDROID_ID followed
                                            // by the current epoch millis. A non-empty key is what
                                            // getSportsBeanInfo treats as a locally created
                                            // record.
                                            String ANDROID_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
                                            sb.setKey(ANDROID_ID + String.valueOf((new Date().getTime())));
                                            sb.setJumpType("hand"); // 手动
                                            sb.setUserId(currentUserBean.getUserId());
                                            int newJumpNum = Integer.valueOf(inputEditText.getText().toString().trim());
                                            sb.setJumpNum(newJumpNum);

                                            // Calories come from Lib.getCaloriWithJumpNum, using
                                            // the count and the user's sex, weight and birthday.
                                            int newCalori = Lib.getCaloriWithJumpNum(newJumpNum, currentUserBean.getSex(), currentUserBean.getWeight(),
                                                    currentUserBean.getBrithday());
                                            sb.setCalori(newCalori);
                                            // Start and end time are both set to the current clock
                                            // time, formatted HH:mm:ss, because a manual entry has
                                            // no duration.
                                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                            sb.setJumpStartTime(sdf.format(new Date()));
                                            sb.setJumpEndTime(sdf.format(new Date()));

                                            // The record is saved locally before the labels change
                                            // and before the upload. If the upload fails, it stays
                                            // in the database to be sent next time.
                                            DBTools.insertSportsInfo(jumpDB, sb);

                                            lastJumpTimeTextView.setText(today);
                                            // Labels are computed from the old counters plus the
                                            // new entry, and then the counters are updated. For
                                            // example, 1200 + 300 shows 1500 and stores 1500.
                                            todayJumpNumTextView.setText(String.valueOf(currentJumpNum + newJumpNum));
                                            todayTotalCaloriTextView.setText(String.valueOf(currentCalori + newCalori));
                                            currentJumpNum = currentJumpNum + newJumpNum;
                                            currentCalori = currentCalori + newCalori;
                                            // Posts every record not yet uploaded, this one
                                            // included, with a progress display. The server's
                                            // reply handled in onTaskSucess may overwrite these
                                            // totals.
                                            upLoadNoJumpInfo(true, true);
                                        }

                                    }
                                });

                                builder.setPositiveButton("取消", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface confirmDialog, int which)
                                    {
                                        inputDialog.dismiss();
                                        confirmDialog.dismiss();
                                    }
                                });

                                builder.create().show();
                            }
                            else
                            {
                                inputDialog.dismiss();
                                showLongToast("单次跳绳数不能超过20000！");
                            }

                        }

                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Looked up only here, after the tab listener is created but before the first display
        // below, which is the first code to use it.
        todayTotalCaloriTextView = (TextView) findViewById(R.id.todayTotalCalori);
        // Same decision as the sports tab case. Local totals are shown first, then either the
        // server's totals are requested ("yes") or unsynced records are uploaded silently.
        if (mySportsBean != null)
        {
            lastJumpTimeTextView.setText(mySportsBean.getCreateDate());
            todayJumpNumTextView.setText(String.valueOf(mySportsBean.getJumpNum()));
            todayTotalCaloriTextView.setText(String.valueOf(mySportsBean.getCalori()));

            currentJumpNum = mySportsBean.getJumpNum();
            currentCalori = mySportsBean.getCalori();

            if ("yes".equals(mySportsBean.getEditDate()))
            {
                JumpHttpClient querySportClient = new JumpHttpClient(MainActivity.this, false, false);
                Map paramMap = new HashMap();
                paramMap.put("errorFlag", "getLastSportsInfoByUserId");
                querySportClient.get("/sportsAction.do?method=getLastSportsInfoByUserId", paramMap, true, jumpDB);
            }
            else
            {
                upLoadNoJumpInfo(false, false);
            }

        }
        else
        {
            lastJumpTimeTextView.setText("无数据");
            todayJumpNumTextView.setText("0");
            todayTotalCaloriTextView.setText("0");
            currentJumpNum = 0;
            currentCalori = 0;

            JumpHttpClient querySportClient = new JumpHttpClient(MainActivity.this, false, false);
            Map paramMap = new HashMap();
            paramMap.put("errorFlag", "getLastSportsInfoByUserId");
            querySportClient.get("/sportsAction.do?method=getLastSportsInfoByUserId", paramMap, true, jumpDB);
        }

        // 运动详情
        sportsDetailButton = (ImageView) findViewById(R.id.sportsDetailButton);
        sportsDetailButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Opens the day's detail only when a real date is shown, and passes that date as
                // "jumpDate".
                if (!"无数据".equals(lastJumpTimeTextView.getText().toString().trim()))
                {
                    Intent jumpIntent = new Intent(MainActivity.this, SportsDetailActivity.class);
                    jumpIntent.putExtra("jumpDate", lastJumpTimeTextView.getText().toString().trim());
                    jumpIntent.putExtra("operSrc", "mainActivity");
                    MainActivity.this.startActivity(jumpIntent);
                    MainActivity.this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
                }
            }
        });

        // 跳绳历史柱状图
        sportsHistoryButton = (LinearLayout) findViewById(R.id.sportsHistoryButton);
        sportsHistoryButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent jumpIntent = new Intent(MainActivity.this, MySportBarChartActivity.class);

                jumpIntent.putExtra("operSrc", "mainActivity");
                MainActivity.this.startActivity(jumpIntent);
                MainActivity.this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);

            }
        });

        // 计划
        sportsPlanButton = (LinearLayout) findViewById(R.id.sportsPlanButton);
        sportsPlanButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                jumpTo(SportsMainPlanActivity.class);

            }
        });

        // --------------end 运动---------------------

        // 同城朋友数目TextView
        myCityFriendNumFrameLayout = (FrameLayout) findViewById(R.id.myCityFriendNumFrameLayout);
        // Tapping the same-city banner opens the add-friend screen for a result. A returned result
        // code of 1 redraws the friends list.
        myCityFriendNumFrameLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                jumpToForResult(FriendAddActivity.class, 1);
            }
        });

        myCityFriendNumTextView = (TextView) findViewById(R.id.myCityFriendNumTextView);
        myCityFriendNumCloseButton = (ImageView) findViewById(R.id.myCityFriendNumCloseButton);
        // Closing the banner hides it and stores "false". commit() writes synchronously, so the
        // next visit to the tab reads the new flag and skips the query.
        myCityFriendNumCloseButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                myCityFriendNumFrameLayout.setVisibility(View.GONE);
                SharedPreferences.Editor editor = publicSp.edit();// 获取编辑器
                editor.putString("myCityFriendNumFlag", "false");
                editor.commit();// 提交修改
            }
        });

        // 添加好友按钮
        friendAddButton = (LinearLayout) findViewById(R.id.friendAddButton);
        friendAddButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                jumpToForResult(FriendAddActivity.class, 1);
            }
        });

        // 绳友ListView创建and刷新listView

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pullrefresh);
        mPullRefreshListView.setOnRefreshListener(mOnrefreshListener);
        mListView = mPullRefreshListView.getRefreshableView();

        // Position 1 is treated as the fixed "new friends" row and opens the tips screen. Every
        // other row reads the friend id bound into its hidden friendId view and opens the friend
        // detail screen.
        mListView.setOnItemClickListener(new OnItemClickListener()
        {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (position != 1)
                {
                    TextView friendIdTextView = (TextView) view.findViewById(R.id.friendId);
                    String friendKey = friendIdTextView.getText().toString();

                    Intent jumpToFriendDetailIntent = new Intent(MainActivity.this, FriendDetailActivity.class);
                    jumpToFriendDetailIntent.putExtra("friendId", friendKey);
                    jumpToFriendDetailIntent.putExtra("operSrc", "mainActivity");
                    // Request code 4. onActivityResult branches on the result code the detail
                    // screen sets, not on this request code.
                    MainActivity.this.startActivityForResult(jumpToFriendDetailIntent, 4);
                    MainActivity.this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
                }
                else
                {
                    jumpToForResult(FriendTipsActivity.class, 3);
                }

            }
        });

        findPullRefresh = (PullToRefreshListView) findViewById(R.id.findPullRefresh);
        findPullRefresh.setOnRefreshListener(findPullRefreshListener);
        findPullListView = findPullRefresh.getRefreshableView();

        findPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The key, url and title are read back from views bound by FindPullListAdapter, so
                // those view ids must stay in the row layout. Request code 6 lets the returning
                // screen trigger a find refresh.
                TextView informationUrlTextView = (TextView) view.findViewById(R.id.url);
                TextView findTitleTextView = (TextView) view.findViewById(R.id.findTitleTextView);
                TextView keyTextView = (TextView) view.findViewById(R.id.key);
                Intent jumpIntent = new Intent(MainActivity.this, InformationShowActivity.class);
                jumpIntent.putExtra("key", keyTextView.getText().toString());

                jumpIntent.putExtra("url", informationUrlTextView.getText().toString());
                jumpIntent.putExtra("title", findTitleTextView.getText().toString());
                MainActivity.this.startActivityForResult(jumpIntent, 6);
                MainActivity.this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);

            }
        });

        // -----------------start更多-------------------
        touxiang = (ImageView) findViewById(R.id.touxiang);
        touxiangTextView = (TextView) findViewById(R.id.touxiangTextView);

        // 1 我的资料
        myDetailSet = (LinearLayout) findViewById(R.id.myDetailSet);
        myDetailSet.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Request code 2. A returned result code of 2 reloads the user row and refreshes
                // the avatar and name.
                jumpToForResult(MyDetailSetActivity.class, 2);
            }
        });

        // 2 安全设置
        safeSet = (LinearLayout) findViewById(R.id.safeSet);
        safeSet.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                jumpTo(SafeSetActivity.class);
            }
        });

        // 我的商店
        myShop = (LinearLayout) findViewById(R.id.myShop);
        myShop.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                jumpTo(ShopActivity.class);
            }
        });

        // 公告中心
        announce = (FrameLayout) findViewById(R.id.announce);
        announce.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                jumpTo(AnnounceActivity.class);
            }
        });

        // 个人消息
        personMsgFrameLayout = (FrameLayout) findViewById(R.id.personMsgFrameLayout);
        personMsgFrameLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent jumpToMsgIntent = new Intent(MainActivity.this, PersonMsgActivity.class);
                // Request code 5. A returned result code of 5 redraws the unread badge from
                // preferences.
                MainActivity.this.startActivityForResult(jumpToMsgIntent, 5);
                MainActivity.this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
            }
        });

        // 意见反馈
        feedback = (FrameLayout) findViewById(R.id.feedback);
        feedback.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                jumpTo(FeedbackActivity.class);
            }
        });

        // 关于软件
        aboutSoftware = (LinearLayout) findViewById(R.id.aboutSoftware);
        aboutSoftware.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                jumpTo(AboutUsActivity.class);
            }
        });

        // 检测新版本
        checkNewVersion = (LinearLayout) findViewById(R.id.checkNewVersion);
        checkNewVersion.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the package lookup throws, the request is still sent with an empty versionId.
                String currentVersionId = "";
                try
                {
                    currentVersionId = String.valueOf(getVersionId());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // This client is created with both boolean flags true, unlike the silent
                // background check. inputFlag "click" makes the reply always produce a dialog,
                // either an update offer or "already newest".
                checkNewVersionClient = new JumpHttpClient(MainActivity.this, true, true);
                Map paramMap = new HashMap();
                // The user id is read fresh from the database here instead of from
                // currentUserBean.
                paramMap.put("userId", DBTools.getCurrentUser(jumpDB).getUserId());
                paramMap.put("versionId", currentVersionId);
                paramMap.put("inputFlag", "click");
                checkNewVersionClient.get("/commonAction.do?method=getAppVersionInfo", paramMap, false, null);
            }
        });

        // -----------------end更多-------------------

        Intent intent = this.getIntent();
        String hintStatus = intent.getStringExtra("results");
        // A caller that passes "results" = "registration" gets HintActivity opened on top of this
        // screen.
        if ("registration".equals(hintStatus))
        {
            jumpTo(HintActivity.class);
        }

        // -----------------检测新版本-------------------
        String mainCurrentVersionId = "";
        try
        {
            mainCurrentVersionId = String.valueOf(getVersionId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // DataCenter.checkVersion is a static flag set after any version reply is handled. The
        // silent "back" check therefore runs only until one reply has been processed, not on every
        // onCreate.
        if (!DataCenter.checkVersion)
        {
            JumpHttpClient mainCheckNewVersionClient = new JumpHttpClient(MainActivity.this, false, false);
            Map paramMap = new HashMap();
            paramMap.put("userId", DBTools.getCurrentUser(jumpDB).getUserId());
            paramMap.put("versionId", mainCurrentVersionId);
            paramMap.put("inputFlag", "back");
            mainCheckNewVersionClient.get("/commonAction.do?method=getAppVersionInfo", paramMap, false, null);
        }
    }

    /**
     * Assumes exactly four indicators, each a RelativeLayout holding android.R.id.icon and
     * android.R.id.title. The 0-based current tab gets the clicked background, its "click" icon
     * and light-blue text, and the other three are reset to the plain style.
     */
    private void updateTabStyle(TabHost mTabHost)
    {
        mTabHost.getTabWidget();
        RelativeLayout tabView0 = (RelativeLayout) mTabHost.getTabWidget().getChildAt(0);
        RelativeLayout tabView1 = (RelativeLayout) mTabHost.getTabWidget().getChildAt(1);
        RelativeLayout tabView2 = (RelativeLayout) mTabHost.getTabWidget().getChildAt(2);
        RelativeLayout tabView3 = (RelativeLayout) mTabHost.getTabWidget().getChildAt(3);

        ImageView iv0 = (ImageView) tabView0.findViewById(android.R.id.icon);
        ImageView iv1 = (ImageView) tabView1.findViewById(android.R.id.icon);
        ImageView iv2 = (ImageView) tabView2.findViewById(android.R.id.icon);
        ImageView iv3 = (ImageView) tabView3.findViewById(android.R.id.icon);

        TextView tv0 = (TextView) tabView0.findViewById(android.R.id.title);
        TextView tv1 = (TextView) tabView1.findViewById(android.R.id.title);
        TextView tv2 = (TextView) tabView2.findViewById(android.R.id.title);
        TextView tv3 = (TextView) tabView3.findViewById(android.R.id.title);

        switch (mTabHost.getCurrentTab())
        {
            case 0:
                tabView0.setBackgroundResource(R.drawable.tabclickbackground);
                tabView1.setBackgroundResource(R.drawable.tabbackground);
                tabView2.setBackgroundResource(R.drawable.tabbackground);
                tabView3.setBackgroundResource(R.drawable.tabbackground);

                iv0.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem1click));
                iv1.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem2));
                iv2.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem3));
                iv3.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem4));

                tv0.setTextColor(this.getResources().getColorStateList(R.color.main_lightblue_color));
                tv1.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv2.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv3.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                break;

            case 1:
                tabView0.setBackgroundResource(R.drawable.tabbackground);
                tabView1.setBackgroundResource(R.drawable.tabclickbackground);
                tabView2.setBackgroundResource(R.drawable.tabbackground);
                tabView3.setBackgroundResource(R.drawable.tabbackground);

                iv0.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem1));
                iv1.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem2click));
                iv2.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem3));
                iv3.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem4));

                tv0.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv1.setTextColor(this.getResources().getColorStateList(R.color.main_lightblue_color));
                tv2.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv3.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                break;

            case 2:
                tabView0.setBackgroundResource(R.drawable.tabbackground);
                tabView1.setBackgroundResource(R.drawable.tabbackground);
                tabView2.setBackgroundResource(R.drawable.tabclickbackground);
                tabView3.setBackgroundResource(R.drawable.tabbackground);

                iv0.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem1));
                iv1.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem2));
                iv2.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem3click));
                iv3.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem4));

                tv0.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv1.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv2.setTextColor(this.getResources().getColorStateList(R.color.main_lightblue_color));
                tv3.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                break;

            case 3:
                tabView0.setBackgroundResource(R.drawable.tabbackground);
                tabView1.setBackgroundResource(R.drawable.tabbackground);
                tabView2.setBackgroundResource(R.drawable.tabbackground);
                tabView3.setBackgroundResource(R.drawable.tabclickbackground);

                iv0.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem1));
                iv1.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem2));
                iv2.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem3));
                iv3.setImageDrawable(this.getResources().getDrawable(R.drawable.tabitem4click));

                tv0.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv1.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv2.setTextColor(getResources().getColorStateList(R.color.gray_font_color));
                tv3.setTextColor(this.getResources().getColorStateList(R.color.main_lightblue_color));

                break;
        }

    }

    /**
     * Starts an activity without expecting a result and slides it in from the right.
     */
    private void jumpTo(Class<? extends Activity> targetActivity)
    {
        Intent jumpIntent = new Intent(this, targetActivity);
        this.startActivity(jumpIntent);
        this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
    }

    /**
     * Quits only when two back presses fall within 2000 ms. For example, a press at 10000 shows
     * the toast. A press at 11500 (1500 ms later) exits, while one at 12500 (2500 ms later) shows
     * the toast again and restarts the window.
     */
    protected void exitDialog()
    {
        long secondTime = System.currentTimeMillis();
        if (secondTime - firstTime > 2000)
        {
            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            firstTime = secondTime;
        }
        else
        {
            BaseActivity.exit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A repeat count of 0 ignores auto-repeat events from a held key. super.onKeyDown is never
        // called, so Activity's default key handling does not run from here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            exitDialog();
        }
        return false;
    }

    @Override
    protected void onResume()
    {
        // Marks this as the current activity before super.onResume, then reports the resume to the
        // StatService statistics hook.
        BaseActivity.setCurrentActivity(this);
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onDestroy()
    {
        BaseActivity.removeActivity(this);

        super.onDestroy();
    }

    /**
     * Returns the installed versionCode. getPackageInfo throws NameNotFoundException if the
     * package cannot be found, and both callers catch it and send an empty version.
     */
    private int getVersionId() throws Exception
    {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        int version = packInfo.versionCode;
        return version;
    }

    /**
     * Dispatches each server reply on its "operFlag" field. The version, sports, unread, same-city
     * and find branches update preferences, the database and views. Flags not listed are ignored.
     */
    @Override
    public void onTaskSucess(String tag, String result)
    {
        JSONObject jsonObject = JSONObject.fromObject(result);
        String operFlag = jsonObject.getString("operFlag");
        if ("version".equals(operFlag))
        {

            // inputFlag is echoed by the server. "click" always shows a dialog, while "back" shows
            // one only when an update exists.
            String inputFlag = jsonObject.getString("inputFlag");
            String returnUpdate = jsonObject.getString("update");

            if ("click".equals(inputFlag))
            {
                if ("true".equals(returnUpdate))
                {
                    String maxVersionId = jsonObject.getString("maxVersionId");
                    String content = jsonObject.getString("content");
                    // The reply's "path" value is handed to versionUpdateDialog's forceUpdate
                    // parameter. There, "0" offers a dismiss button and "1" an exit button.
                    String path = jsonObject.getString("path");
                    // 1：强制更新，0：可不更新
                    versionUpdateDialog(maxVersionId, content, path);
                }
                else
                {
                    versionNewestDialog();
                }
            }
            else if ("back".equals(inputFlag))
            {
                if ("true".equals(returnUpdate))
                {
                    String maxVersionId = jsonObject.getString("maxVersionId");
                    String content = jsonObject.getString("content");
                    String path = jsonObject.getString("path");
                    // 1：强制更新，0：可不更新
                    versionUpdateDialog(maxVersionId, content, path);
                }
            }

            // Set after either flag, so the silent check in onCreate is skipped from then on.
            DataCenter.checkVersion = true;
        }
        else if ("friendTips".equals(operFlag))
        {

            String tipStatus = jsonObject.getString("status");

            // Uses returnTipsJsonArray saved by the last friend refresh, not the reply's own body.
            // Each tip is stored in the database, and its avatar URL is BASE_URL plus the relative
            // path from the tip.
            if ("true".equals(tipStatus))
            {
                tipQueryTouxiangList = new ArrayList();

                for (int i = 0; i < returnTipsJsonArray.size(); i++)
                {
                    JSONObject obj = (JSONObject) returnTipsJsonArray.get(i);

                    String friendId = (String) obj.get("userId");
                    String friendName = (String) obj.get("userName");
                    String status = (String) obj.get("status");
                    String editDate = (String) obj.get("editDate");

                    Map paramMap = new HashMap();
                    paramMap.put("userId", currentUserBean.getUserId());
                    paramMap.put("friendId", friendId);
                    paramMap.put("friendName", friendName);
                    paramMap.put("status", status);
                    paramMap.put("editDate", editDate);
                    DBTools.insertTipsInfo(jumpDB, paramMap);

                    String touxiang = JumpHttpClient.BASE_URL + (String) obj.get("touxiang");
                    FriendBean fb = new FriendBean();
                    fb.setUserId(currentUserBean.getUserId());
                    fb.setFriendId(friendId);
                    fb.setFriendTouxiang(touxiang);

                    tipQueryTouxiangList.add(fb);

                }

                // Tip avatars download one at a time on a single thread. Each saved file's path
                // goes into the tips table, and no message is sent to refresh a view afterwards.
                new Thread()
                {
                    public void run()
                    {

                        for (int i = 0; i < tipQueryTouxiangList.size(); i++)
                        {
                            FriendBean fBean = tipQueryTouxiangList.get(i);

                            Bitmap returnTouxiang = Lib.getBitmapFromServer(fBean.getFriendTouxiang());
                            String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
                            if (returnTouxiang != null)
                            {
                                try
                                {
                                    String tipTouxiangPath = SDCardTools.SaveTipTouxiang(fBean.getFriendId(), returnTouxiang, phonePath);
                                    DBTools.updateTipTouxiang(jumpDB, fBean.getUserId(), fBean.getFriendId(), tipTouxiangPath);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                }.start();

            }
        }
        else if ("getLastSportsInfoByUserId".equals(operFlag))
        {
            // The server totals replace the labels, the counters and the local sports row.
            // Integer.valueOf throws NumberFormatException if jumpNum or calori is not an integer
            // string.
            String jumpNum = jsonObject.getString("jumpNum");
            String calori = jsonObject.getString("calori");
            String todayDate = jsonObject.getString("todayDate");

            Map paramMap = new HashMap();
            paramMap.put("jumpNum", jumpNum);
            paramMap.put("calori", calori);
            paramMap.put("todayDate", todayDate);
            paramMap.put("userId", currentUserBean.getUserId());

            lastJumpTimeTextView.setText(todayDate);
            todayJumpNumTextView.setText(jumpNum);
            todayTotalCaloriTextView.setText(calori);

            currentJumpNum = Integer.valueOf(jumpNum);
            currentCalori = Integer.valueOf(calori);

            DBTools.updateSportsInfo(jumpDB, paramMap);
        }
        else if ("insertSportsInfo".equals(operFlag))
        {
            // Applies the returned totals only when insertNum is positive. With 0, the local
            // labels and counters are kept.
            int updateNum = Integer.valueOf(jsonObject.getString("insertNum"));

            if (updateNum > 0)
            {
                String jumpNum = jsonObject.getString("jumpNum");
                String calori = jsonObject.getString("calori");
                String todayDate = jsonObject.getString("todayDate");

                Map paramMap = new HashMap();
                paramMap.put("jumpNum", jumpNum);
                paramMap.put("calori", calori);
                paramMap.put("todayDate", todayDate);
                paramMap.put("userId", currentUserBean.getUserId());

                lastJumpTimeTextView.setText(todayDate);
                todayJumpNumTextView.setText(jumpNum);
                todayTotalCaloriTextView.setText(calori);

                currentJumpNum = Integer.valueOf(jumpNum);
                currentCalori = Integer.valueOf(calori);

                DBTools.updateSportsInfo(jumpDB, paramMap);
            }
        }
        else if ("getPersonMsgUnReadNum".equals(operFlag))
        {
            // 1.存入sharePreference
            setPersonMsgNum(jsonObject.getInt("unReadNum"));
            // 2.显示
            freshPersonMsgNum();

        }
        else if ("queryMyCityFriendNum".equals(operFlag))
        {
            String cityFriendNumType = jsonObject.getString("cityFriendNumType");
            String cityFriendNumMsg = jsonObject.getString("cityFriendNumMsg");

            // The banner becomes visible whenever this reply arrives, showing the server-supplied
            // message.
            myCityFriendNumFrameLayout.setVisibility(View.VISIBLE);
            myCityFriendNumTextView.setText(cityFriendNumMsg);

        }
        else if ("getAllFindsInfo".equals(operFlag))
        {

            JSONArray findsListArray = (JSONArray) jsonObject.get("findsList");

            // All finds are written to the database first, so the list rebuilt below already has
            // their text.
            DBTools.batchInsertFindInfo(jumpDB, findsListArray);

            String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();

            final List<Map<String, String>> updateFindTitleList = new ArrayList();

            for (int i = 0; i < findsListArray.size(); i++)
            {
                JSONObject paramObject = (JSONObject) findsListArray.get(i);

                String titleId = paramObject.getString("key");

                // Items whose title image file already exists locally have the database pointed at
                // that file. Only the missing ones are queued for download.
                if (SDCardTools.fileFindIsExisted(titleId, phonePath))// 原文件存在
                {
                    DBTools.updateFindTitleUrl(jumpDB, titleId, SDCardTools.getFindFileTitlePicUrl(titleId, phonePath));

                }
                else
                {
                    Map titleUrlMap = new HashMap();
                    titleUrlMap.put("titleId", titleId);
                    titleUrlMap.put("titlePicUrl", paramObject.getString("titlepic"));
                    updateFindTitleList.add(titleUrlMap);
                }

            }

            // Redraws immediately with text and any cached images. Message 3 redraws again once
            // the downloads finish.
            freshFindPullListView();

            if (updateFindTitleList.size() > 0)
            {
                new Thread()
                {
                    public void run()
                    {
                        // Downloads run DataCenter.threadRunningNum at a time, on a pool owned by
                        // this one batch.
                        ExecutorService threadPool = Executors.newFixedThreadPool(DataCenter.threadRunningNum);
                        // 每批各自计数，先后两次应答的下载互不干扰
                        final AtomicInteger updateFindTitleNum = new AtomicInteger();
                        for (int i = 0; i < updateFindTitleList.size(); i++)
                        {
                            final Map<String, String> tempMap = updateFindTitleList.get(i);
                            Runnable nowRunnable = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        Bitmap returnFindTitle = Lib.getBitmapFromServer(JumpHttpClient.INFORMATION_URL
                                                + tempMap.get("titlePicUrl"));
                                        String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
                                        if (returnFindTitle != null)
                                        {

                                            String findTitlePath = SDCardTools.SaveFindTitlePic(tempMap.get("titleId"), returnFindTitle, phonePath);

                                            DBTools.updateFindTitleUrl(jumpDB, tempMap.get("titleId"), findTitlePath);
                                        }
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    finally
                                    {
                                        // 计数在多个线程中累加
                                        updateFindTitleNum.incrementAndGet();
                                    }
                                }
                            };

                            threadPool.execute(nowRunnable);
                        }

                        // shutdown stops new submissions but lets queued downloads finish.
                        threadPool.shutdown();

                        // Polls every 500 ms until every task has counted itself. Because the
                        // increment sits in finally, a task that throws still counts, so the loop
                        // ends; with 5 items, it keeps waiting while the count is below 5.
                        while (updateFindTitleList.size() != updateFindTitleNum.get())
                        {
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {

                            }
                        }

                        // Code 3 rebuilds the find list without touching a pull spinner.
                        Message message = new Message();
                        message.what = 3;
                        handler.sendMessage(message);

                    };
                }.start();
            }

        }
    }

    /**
     * A forceUpdate of "0" labels the cancel button "以后再说" and just dismisses. "1" labels it "退出"
     * and exits the app through BaseActivity. Any other value leaves the label empty. Download
     * starts UpdateService with BASE_URL + "/apk/" + maxVersionId + "/Jump.apk".
     */
    protected void versionUpdateDialog(String maxVersionId, String content, String forceUpdate)
    {
        AlertDialog.Builder builder = new Builder(MainActivity.this);
        builder.setTitle("软件版本更新");

        builder.setMessage("软件有更新~" + "\n" + content);

        String cancelButtonText = "";
        // 1：强制更新，0：可不更新
        if ("0".equals(forceUpdate))
        {
            cancelButtonText = "以后再说";
        }
        else if ("1".equals(forceUpdate))
        {
            cancelButtonText = "退出";
        }

        builder.setPositiveButton("下载", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent serviceIntent = new Intent(MainActivity.this, UpdateService.class);
                serviceIntent.putExtra("url", JumpHttpClient.BASE_URL + "/apk/" + maxVersionId + "/Jump.apk");
                MainActivity.this.startService(serviceIntent);
            }
        });
        builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // 1：强制更新，0：可不更新
                if ("0".equals(forceUpdate))
                {
                    dialog.dismiss();
                }
                else if ("1".equals(forceUpdate))
                {
                    // 退出程序
                    BaseActivity.exit();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Shown only after a manual check when the server reports no update.
     */
    protected void versionNewestDialog()
    {
        AlertDialog.Builder builder = new Builder(MainActivity.this);
        builder.setTitle("软件版本更新");
        builder.setMessage("亲，已经是最新版本了~");
        builder.setNegativeButton("好的", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Failures have no handling here, so the views keep showing whatever the database last held.
     */
    @Override
    public void onTaskFailure(String tag, String result)
    {

    }

    private void showLongToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Same as jumpTo, but waits for a result, which onActivityResult handles by result code.
     */
    private void jumpToForResult(Class<? extends Activity> targetActivity, int requestCode)
    {
        Intent jumpIntent = new Intent(this, targetActivity);
        this.startActivityForResult(jumpIntent, requestCode);
        this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Branches on resultCode as set by the child screens, so the request code does not matter.
        // Codes 1, 3 and 4 redraw the friends list, 2 reloads the user, 5 redraws the badge and 6
        // re-requests finds. RESULT_OK (-1) and RESULT_CANCELED (0) match no branch.
        if (resultCode == 1)// 好友添加后回显
        {
            freshFriendListView();
        }
        else if (resultCode == 2)// 修改个人信息提交后
        {
            currentUserBean = DBTools.getCurrentUser(jumpDB);
            Bitmap touxiangPic = SDCardTools.getBitmapByPath(currentUserBean.getTouxiang());
            if (touxiangPic != null)
            {
                touxiang.setImageBitmap(touxiangPic);
            }

            touxiangTextView.setText(currentUserBean.getUserName());
        }
        else if (resultCode == 3) // tips之后显示更新
        {
            freshFriendListView();
        }
        else if (resultCode == 4) // 好友删除后回显
        {
            freshFriendListView();
        }
        else if (resultCode == 5)
        {
            freshPersonMsgNum();
        }
        else if (resultCode == 6)
        {
            JumpHttpClient queryFindsClient = new JumpHttpClient(MainActivity.this, false, false);
            Map paramMap = new HashMap();
            paramMap.put("userId", currentUserBean.getUserId());
            queryFindsClient.get("/commonAction.do?method=getAllFindsInfo", paramMap, false, null);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds rows from the database with the fixed "new friends" row first, using empty id and
     * avatar. A new adapter is set every time. The key array and the view id array are matched by
     * position, so both must keep the same order and length.
     */
    private void freshFriendListView()
    {
        List<FriendBean> databaseFriendList = DBTools.getFriendListById(jumpDB, currentUserBean.getUserId());

        firendsListItem = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> firstMap = new HashMap<String, Object>();
        firstMap.put("friendId", "");
        firstMap.put("touxiangPath", "");
        firstMap.put("friendName", "新的" + DataCenter.CommonFriendName);

        firendsListItem.add(firstMap);

        for (int i = 0; i < databaseFriendList.size(); i++)
        {
            FriendBean tempBean = databaseFriendList.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("friendId", tempBean.getFriendId());
            map.put("touxiangPath", tempBean.getFriendTouxiang());
            map.put("friendName", tempBean.getFriendName());
            firendsListItem.add(map);
        }

        friendsListItemAdapter = new FriendListAdapter(this,
                firendsListItem,// 数据源
                R.layout.friends_list,// ListItem的XML实现

                // 下面一个对应数据，一个对应xml布局
                new String[]
                { "friendId", "touxiangPath", "friendName" },
                new int[]
                { R.id.friendId, R.id.touxiangPath, R.id.friendName });

        mListView.setAdapter(friendsListItemAdapter);
    }

    /**
     * Maps each database FindBean into a row keyed like the target view ids and sets a new
     * adapter. Hidden key and url views are bound so the item click handler can read them back.
     */
    private void freshFindPullListView()
    {
        List<FindBean> databaseFindList = DBTools.getFindsList(jumpDB);

        findPullListItem = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < databaseFindList.size(); i++)
        {
            FindBean tempBean = databaseFindList.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("key", tempBean.getKey());
            map.put("titlePicUrl", tempBean.getTitlepic());
            map.put("url", tempBean.getUrl());
            map.put("findTitleTextView", tempBean.getTitle());
            map.put("findHindTextView", tempBean.getHind());
            map.put("findSrcFromTextView", tempBean.getSrcfrom());
            map.put("findZanTextView", tempBean.getZan());
            map.put("findBackMsgTextView", tempBean.getBackmsg());

            findPullListItem.add(map);
        }

        findPullListItemAdapter = new FindPullListAdapter(this,
                findPullListItem,// 数据源
                R.layout.find_pull_list,// ListItem的XML实现

                // 下面一个对应数据，一个对应xml布局
                new String[]
                { "key", "titlePicUrl", "url", "findTitleTextView", "findHindTextView", "findSrcFromTextView", "findZanTextView", "findBackMsgTextView" },
                new int[]
                { R.id.key, R.id.titlePicUrl, R.id.url, R.id.findTitleTextView, R.id.findHindTextView, R.id.findSrcFromTextView, R.id.findZanTextView,
                        R.id.findBackMsgTextView });

        findPullListView.setAdapter(findPullListItemAdapter);

    }

    /**
     * Returns null when the user has no sports date. Otherwise it sums every record of that date.
     * For example, rows (key "", 100 jumps, 5 cal) and (key "k1", 200, 9) give 300, 14 and
     * editDate "no". createDate comes from the last record in the list.
     */
    private SportsBean getSportsBeanInfo(JumpDB jumpDB, String userId)
    {
        SportsBean sportsBean = null;
        String lastSportDate = DBTools.getLastSportsDate(jumpDB, userId);

        if (lastSportDate != null)
        {
            sportsBean = new SportsBean();

            List<SportsBean> sportsList = DBTools.getSportsByUserId(jumpDB, userId, lastSportDate);

            int jumpTotal = 0;
            int caloriTotal = 0;
            String showDate = null;
            String lastModify = "yes";

            for (int i = 0; i < sportsList.size(); i++)
            {
                SportsBean bean = sportsList.get(i);

                jumpTotal += bean.getJumpNum();
                caloriTotal += bean.getCalori();
                showDate = bean.getCreateDate();

                // 存在带key的记录时标记为"no"
                if ("".equals(bean.getKey()) || bean.getKey() == null)
                {
                }
                else
                {
                    lastModify = "no";
                }
            }

            sportsBean.setJumpNum(jumpTotal);
            sportsBean.setCalori(caloriTotal);
            sportsBean.setCreateDate(showDate);
            // editDate is reused to carry the "yes"/"no" flag, which the sports tab and onCreate
            // test.
            sportsBean.setEditDate(lastModify);

            return sportsBean;
        }
        return sportsBean;

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Serializes each record not yet uploaded as
     * "key:…,jumpType:…,jumpNum:…,calori:…,jumpStartTime:…,jumpEndTime:…,createDate:…,createTime:…,userId:…"
     * and joins records with "~". With no records, nothing is sent.
     */
    private void upLoadNoJumpInfo(boolean progressEnabled, boolean autoProgress)
    {
        List<SportsBean> noUpLoadList = DBTools.getNoUpLoadSportsByUserId(jumpDB, currentUserBean.getUserId());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < noUpLoadList.size(); i++)
        {
            SportsBean bean = noUpLoadList.get(i);

            sb.append("key:" + bean.getKey());
            sb.append(",");
            sb.append("jumpType:" + bean.getJumpType());
            sb.append(",");
            sb.append("jumpNum:" + bean.getJumpNum());
            sb.append(",");
            sb.append("calori:" + bean.getCalori());
            sb.append(",");
            sb.append("jumpStartTime:" + bean.getJumpStartTime());
            sb.append(",");
            sb.append("jumpEndTime:" + bean.getJumpEndTime());
            sb.append(",");
            sb.append("createDate:" + bean.getCreateDate());
            sb.append(",");
            sb.append("createTime:" + bean.getCreateTime());
            sb.append(",");
            sb.append("userId:" + currentUserBean.getUserId());

            sb.append("~");
        }

        String paramString = sb.toString();

        if (!"".equals(paramString))
        {

            // Drops only the final "~", so two records become "key:A,…,userId:U~key:B,…,userId:U".
            paramString = paramString.substring(0, paramString.lastIndexOf("~"));

            JumpHttpClient insertSportClient = new JumpHttpClient(MainActivity.this, progressEnabled, autoProgress);
            // The body starts with "&param=", followed by the joined records and "&userId=". The
            // two booleans choose whether the client shows progress.
            insertSportClient.post("/sportsAction.do?method=insertSportsInfo", "&param=" + paramString + "&userId=" + currentUserBean.getUserId(),
                    "getLastSportsInfoByUserId");
        }
    }

    private void setPersonMsgNum(int msgNum)
    {
        SharedPreferences.Editor editor = publicSp.edit();// 获取编辑器
        editor.putInt("unReadNum", msgNum);
        editor.commit(); // 提交修改
    }

    private void freshPersonMsgNum()
    {
        // A missing preference reads as 0, which hides the badge. INVISIBLE keeps the badge's
        // layout space.
        int unReadNum = publicSp.getInt("unReadNum", 0);
        if (unReadNum > 0)
        {
            personMsgNumTextView.setVisibility(View.VISIBLE);
            personMsgNumTextView.setText(String.valueOf(unReadNum));
        }
        else
        {
            personMsgNumTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the find list on pull. doInBackground runs on a worker thread and onPostExecute on
     * the UI thread. pullState holds the refresh type passed in, and only the shown code reads it.
     */
    private class GetFindDataTask extends AsyncTask<Void, Void, String>
    {
        int pullState;

        public GetFindDataTask(int pullType)
        {
            pullState = pullType;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Start of the minimum-duration window for the spinner, stamped before the request
            // begins.
            findRefreshStartTime = System.currentTimeMillis();
            String url = JumpHttpClient.BASE_URL + "/commonAction.do?method=getAllFindsInfo" + "&userId=" + currentUserBean.getUserId();
            try
            {
                HttpClient httpClient = new HttpClient();
                httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
                // Allows 10 s to connect and 20 s between reads. A timeout throws and falls into
                // the catch, which returns "error".
                httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
                httpClient.getHttpConnectionManager().getParams().setSoTimeout(20000);
                GetMethod getMethod = new GetMethod(url);
                // The connection is released on both paths. The body is read inside try/finally so
                // a read failure still releases it.
                if (httpClient.executeMethod(getMethod) == HttpStatus.SC_OK)
                {
                    String result;
                    try
                    {
                        result = getMethod.getResponseBodyAsString();
                    }
                    finally
                    {
                        getMethod.releaseConnection();
                    }
                    return result;
                }
                else
                {
                    getMethod.releaseConnection();
                    return "error";
                }
            }
            catch (Exception e)
            {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {

            // "error" is the failure sentinel for non-200 replies and exceptions. A failure shows
            // a toast and stops the spinner at once.
            if (!"error".equals(result))
            {

                JSONObject jsonObject = JSONObject.fromObject(result);
                JSONArray findsListArray = (JSONArray) jsonObject.get("findsList");

                DBTools.batchInsertFindInfo(jumpDB, findsListArray);

                String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();

                final List<Map<String, String>> updateFindTitleList = new ArrayList();

                for (int i = 0; i < findsListArray.size(); i++)
                {
                    JSONObject paramObject = (JSONObject) findsListArray.get(i);

                    String titleId = paramObject.getString("key");

                    // Same split as the getAllFindsInfo branch: existing image files are reused
                    // and the missing ones are downloaded.
                    if (SDCardTools.fileFindIsExisted(titleId, phonePath))// 原文件存在
                    {
                        DBTools.updateFindTitleUrl(jumpDB, titleId, SDCardTools.getFindFileTitlePicUrl(titleId, phonePath));
                    }
                    else
                    {
                        Map titleUrlMap = new HashMap();
                        titleUrlMap.put("titleId", titleId);
                        titleUrlMap.put("titlePicUrl", paramObject.getString("titlepic"));
                        updateFindTitleList.add(titleUrlMap);
                    }

                }

                freshFindPullListView();

                if (updateFindTitleList.size() > 0)
                {
                    new Thread()
                    {
                        public void run()
                        {
                            ExecutorService threadPool = Executors.newFixedThreadPool(DataCenter.threadRunningNum);

                            for (int i = 0; i < updateFindTitleList.size(); i++)
                            {
                                final Map<String, String> tempMap = updateFindTitleList.get(i);
                                Runnable nowRunnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            Bitmap returnFindTitle = Lib.getBitmapFromServer(JumpHttpClient.INFORMATION_URL
                                                    + tempMap.get("titlePicUrl"));
                                            String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
                                            if (returnFindTitle != null)
                                            {
                                                String findTitlePath = SDCardTools.SaveFindTitlePic(tempMap.get("titleId"), returnFindTitle, phonePath);
                                                DBTools.updateFindTitleUrl(jumpDB, tempMap.get("titleId"), findTitlePath);
                                            }
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                threadPool.execute(nowRunnable);
                            }

                            threadPool.shutdown();

                            // 标题图下载完以后再刷新列表
                            try
                            {
                                // After shutdown, awaitTermination with Long.MAX_VALUE waits until
                                // every submitted download has ended, whether it succeeded or
                                // threw.
                                threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                            }
                            catch (InterruptedException e)
                            {

                            }

                            findRefreshEndTime = System.currentTimeMillis();

                            long spanTime = findRefreshEndTime - findRefreshStartTime;
                            // Keeps the spinner up for at least 1400 ms from the request start.
                            // For example, after 600 ms elapsed it sleeps 800 ms, and after 2000
                            // ms it does not sleep.
                            long waitingTime = 1400 - spanTime;

                            if (waitingTime > 0)
                            {
                                try
                                {
                                    Thread.sleep(waitingTime);
                                }
                                catch (InterruptedException e)
                                {

                                }
                            }

                            Message message = new Message();
                            message.what = 4;
                            // Code 4 rebuilds the list and stops the spinner on the UI thread.
                            handler.sendMessage(message);
                        };
                    }.start();
                }
                else
                {
                    // 延迟1.4s以后再执行，不卡住界面
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            findPullRefresh.onRefreshComplete();
                        }
                    }, 1400);
                }

            }
            else
            {
                showLongToast("获取看看信息失败...");
                findPullRefresh.onRefreshComplete();
            }
            super.onPostExecute(result);
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, String>
    {
        int pullState;

        public GetDataTask(int pullType)
        {
            pullState = pullType;
        }

        @Override
        protected String doInBackground(Void... params)
        {

            // Start of the minimum spinner window for the friend refresh, stamped on the worker
            // thread.
            friendRefreshStartTime = System.currentTimeMillis();
            String url = JumpHttpClient.BASE_URL + "/friendsAction.do?method=getFriendListByUserId" + "&userId="
                    + currentUserBean.getUserId();
            try
            {
                HttpClient httpClient = new HttpClient();
                httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
                httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
                httpClient.getHttpConnectionManager().getParams().setSoTimeout(20000);
                // The URL, which already includes userId, is passed through Lib.wrapHttp together
                // with a "&userId=" string before the GET is made.
                GetMethod getMethod = new GetMethod(Lib.wrapHttp(url, "&userId=" + currentUserBean.getUserId()));

                if (httpClient.executeMethod(getMethod) == HttpStatus.SC_OK)
                {
                    String result;
                    try
                    {
                        result = getMethod.getResponseBodyAsString();
                    }
                    finally
                    {
                        getMethod.releaseConnection();
                    }
                    return result;
                }
                else
                {
                    getMethod.releaseConnection();
                    return "error";
                }
            }
            catch (Exception e)
            {
                return "error";
            }

        }

        @Override
        protected void onPostExecute(String result)
        {

            // On success the reply's "friends" and "tips" arrays are read. On "error", a toast
            // names DataCenter.CommonFriendName and the spinner stops.
            if (!"error".equals(result))
            {
                JSONObject jsonReturnObject = JSONObject.fromObject(result);

                JSONArray returnFriendJsonArray = JSONArray.fromObject(jsonReturnObject.get("friends"));

                friendQueryTouxiangList = new ArrayList();

                List<Map> paramMapList = new ArrayList();
                for (int i = 0; i < returnFriendJsonArray.size(); i++)
                {
                    JSONObject obj = (JSONObject) returnFriendJsonArray.get(i);

                    String friendId = (String) obj.get("friendId");
                    String friendKey = (String) obj.get("friendKey");
                    String friendName = (String) obj.get("friendName");
                    String friendEditDate = (String) obj.get("friendEditDate");

                    Map paramMap = new HashMap();
                    paramMap.put("userId", currentUserBean.getUserId());
                    paramMap.put("friendId", friendId);
                    paramMap.put("friendKey", friendKey);
                    paramMap.put("friendName", friendName);
                    // Friend rows are stored with an empty avatar path. The pool below fills it in
                    // after each download succeeds.
                    paramMap.put("friendTouxiang", "");
                    paramMap.put("lastModify", friendEditDate);
                    paramMapList.add(paramMap);

                    String touxiang = JumpHttpClient.BASE_URL + (String) obj.get("touxiang");
                    FriendBean fb = new FriendBean();
                    fb.setUserId(currentUserBean.getUserId());
                    fb.setFriendId(friendId);
                    fb.setFriendTouxiang(touxiang);

                    friendQueryTouxiangList.add(fb);

                }

                // Writes all friend rows for the current user in one batch, before the avatar
                // threads start updating those rows.
                DBTools.batchInsertFriendInfo(jumpDB, paramMapList, currentUserBean.getUserId());

                // Kept in a field because the "friendTips" branch of onTaskSucess reads it later
                // to store the tips and fetch their avatars.
                returnTipsJsonArray = JSONArray.fromObject(jsonReturnObject.get("tips"));

                // Only when tips exist, the server is asked to set the tip status for this user.
                if (returnTipsJsonArray.size() > 0)
                {
                    JumpHttpClient friendTipClient = new JumpHttpClient(MainActivity.this, false, false);
                    Map paramMap = new HashMap();
                    paramMap.put("userId", currentUserBean.getUserId());
                    friendTipClient.get("/friendsAction.do?method=setFriendTipsStatus", paramMap, false, null);
                }

                // Starts even with zero friends. The total is then 0, the wait loop ends at once,
                // and only the 1400 ms minimum applies before message 2.
                new Thread()
                {
                    public void run()
                    {

                        ExecutorService threadPool = Executors.newFixedThreadPool(DataCenter.threadRunningNum);

                        // Both counters are reset before any task is submitted, so a leftover
                        // value from an earlier refresh cannot end the wait early.
                        totalUpdateFriendsNum = friendQueryTouxiangList.size();
                        finishUpdateFirendsNum = 0;

                        for (int i = 0; i < friendQueryTouxiangList.size(); i++)
                        {
                            final FriendBean fBean = friendQueryTouxiangList.get(i);
                            Runnable nowRunnable = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {

                                        Bitmap returnTouxiang = Lib.getBitmapFromServer(fBean.getFriendTouxiang());
                                        String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
                                        if (returnTouxiang != null)
                                        {
                                            String friendTouxiangPath = SDCardTools.SaveFriendTouxiang(fBean.getFriendId(), returnTouxiang, phonePath);
                                            DBTools.updateFriendTouxiang(jumpDB, fBean.getUserId(), fBean.getFriendId(), friendTouxiangPath);
                                        }
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    finally
                                    {
                                        // 计数在多个线程中累加
                                        synchronized (MainActivity.this)
                                        {
                                            finishUpdateFirendsNum++;
                                        }
                                    }
                                }
                            };

                            threadPool.execute(nowRunnable);

                        }

                        threadPool.shutdown();

                        // Polls every 500 ms. Every task increments in finally, so failed
                        // downloads still count and the loop ends.
                        while (finishUpdateFirendsNum != totalUpdateFriendsNum)
                        {
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {

                            }
                        }

                        friendRefreshEndTime = System.currentTimeMillis();

                        long spanTime = friendRefreshEndTime - friendRefreshStartTime;
                        // Keeps the spinner visible for at least 1400 ms after the request start.
                        // For example, 500 ms elapsed leads to a 900 ms sleep.
                        long waitingTime = 1400 - spanTime;

                        if (waitingTime > 0)
                        {
                            try
                            {
                                Thread.sleep(waitingTime);
                            }
                            catch (InterruptedException e)
                            {

                            }
                        }

                        Message message = new Message();
                        message.what = 2;
                        // Code 2 rebuilds the friends list from the database and stops the pull
                        // spinner on the UI thread.
                        handler.sendMessage(message);

                    };
                }.start();
            }
            else
            {
                showLongToast("获取" + DataCenter.CommonFriendName + "列表失败...");
                mPullRefreshListView.onRefreshComplete();
            }

            super.onPostExecute(result);
        }
    }

}
