package com.zenmeza.hallo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenmeza.hallo.account.AccountSettingActivity;
import com.zenmeza.hallo.buy.BuyActivity;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.notice.NoticeFragment;
import com.zenmeza.hallo.sp.HalloSP;

/**
 * The main screen: a sidebar with the sections (all cards, my cards, exchange, notices, find
 * partners) and the account entries. Sections are fragments in one container; the others open
 * their own screens.
 */
public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    private static final int ACCOUNT_SETTING = 1;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TrackerHelper.start(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.lv_sidebar);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.array_sidebar)));
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setOnItemClickListener(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    /** Sidebar positions: 0-4 the sections, then account, buy, report, tutorial, log out. */
    private void selectItem(int position) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (position) {
            case 0:
                showFragment(MainFragment.newInstance(0));
                break;
            case 1:
                showFragment(OnselfFragment.newInstance("", ""));
                break;
            case 2:
                startActivity(new Intent(this, ExchangeActivity.class));
                break;
            case 3:
                showFragment(NoticeFragment.newInstance("", ""));
                break;
            case 4:
                showFragment(new TogetherFragment());
                break;
            case 5:
                startActivityForResult(new Intent(this, AccountSettingActivity.class), ACCOUNT_SETTING);
                break;
            case 6:
                startActivity(new Intent(this, BuyActivity.class));
                break;
            case 7:
                startActivity(new Intent(this, ProblemReportActivity.class));
                break;
            case 8:
                startActivity(new Intent(this, LauncherActivity.class).putExtra("action", "learn"));
                break;
            case 9:
                logout();
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /** Marks the sidebar entry of the section now shown. */
    public void onSectionAttached(int number) {
        mDrawerList.setItemChecked(number, true);
    }

    /** Drops the session and the stored lists and goes back to the intro. */
    public void logout() {
        HalloSP.clearSession(this);
        startActivity(new Intent(this, LauncherActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Account settings answer RESULT_OK after the e-mail or password changed.
        if (requestCode == ACCOUNT_SETTING && resultCode == RESULT_OK) {
            logout();
        }
    }
}
