/*
 * Base for the main screen: a toolbar with a navigation drawer whose header links to account and
 * settings, a single fragment container, and a privacy consent layer. Subclasses supply the menu,
 * content, privacy policy and page fragments. Pages go through showPage, which swaps the container
 * and sets the toolbar title. selectedItemId records which page is open so that repeated taps on
 * it do nothing. onStart starts KioskLogic and registers this activity as the issue listener, and
 * onStop reverses both, so file-ready callbacks only arrive while the activity is started.
 */
package de.fentaro.unitedkiosk.common.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.ui.fragment.CodeSignInFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.EmailFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.MyAccountFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.PasswordSignInFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.SettingsFragment;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.session.DataUsageTracker;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IssueManager.IssueListener {

    private Toolbar toolbar;
    protected NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private TextView accountNameView;
    private TextView emailView;
    /**
     * Menu item or header view id of the page currently shown; it is compared before switching
     * pages so the same page is not reopened.
     */
    protected int selectedItemId;
    /**
     * Reset to false whenever an account or settings page is opened.
     */
    protected boolean skipNavigation;

    protected abstract void initContent();

    protected abstract int getMenuResource();

    protected abstract void openPrivacyPolicy();

    /**
     * Returns true if it closed an inner screen and consumed the back press; false lets
     * onBackPressed fall through to the default behaviour.
     */
    public abstract boolean closeSubScreen();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up drawer layout and navigation drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState matches the toggle to the drawer's current open or closed state; the toolbar
        // icon is then replaced with a custom menu drawable.
        drawerToggle.syncState();

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        }

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        navigationView.inflateMenu(getMenuResource());

        // Order matters: the menu is inflated before initContent runs, and setupHeader looks up
        // the header views before updateHeader writes to them, which would otherwise dereference
        // null fields.
        initContent();

        setupHeader();
        updateHeader();

        showPrivacyNotice();
    }

    @Override
    protected void onStart() {
        super.onStart();

        KioskLogic kioskLogic = KioskLogic.getInstance();
        kioskLogic.start();
        kioskLogic.getIssueManager().setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DataUsageTracker dataUsageTracker = KioskLogic.getInstance().getDataUsageTracker();
        dataUsageTracker.reportDuration();
        dataUsageTracker.trackResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        KioskLogic kioskLogic = KioskLogic.getInstance();
        kioskLogic.stop();
        // Clearing the listener stops issue callbacks from reaching an activity that is no longer
        // visible.
        kioskLogic.getIssueManager().setListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved state carries first_start=false so that a recreated instance can tell it is
        // not a fresh launch.
        outState.putBoolean("first_start", false);
    }

    /**
     * Drives the same listener a drawer tap would and then checks the item, so selectedItemId is
     * updated even when the selection comes from code.
     */
    public void selectMenuItem(int menuItemId) {
        onNavigationItemSelected(navigationView.getMenu().findItem(menuItemId));
        navigationView.setCheckedItem(menuItemId);
    }

    private void setupHeader() {
        View header = navigationView.getHeaderView(0);
        RelativeLayout myAccountLayout = header.findViewById(R.id.myAcountLayout);
        myAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccount();
                uncheckMenuItems();
                closeDrawer();
            }
        });
        ImageView btnSettings = header.findViewById(R.id.imgSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the account entry, this entry reopens the settings page only when it is
                // not already shown; showSettings itself has no such check.
                if (selectedItemId != R.id.imgSettings) {
                    showSettings();
                    uncheckMenuItems();
                    closeDrawer();
                }
            }
        });

        accountNameView = header.findViewById(R.id.tvMyAccount);
        emailView = header.findViewById(R.id.tvEmail);
    }

    public PasswordSignInFragment createPasswordSignInFragment() {
        return new PasswordSignInFragment();
    }

    protected abstract SettingsFragment createSettingsFragment();

    protected abstract MyAccountFragment createAccountFragment();

    public CodeSignInFragment createCodeSignInFragment() {
        return new CodeSignInFragment();
    }

    public void showAccount() {
        if (selectedItemId != R.id.myAcountLayout) {
            skipNavigation = false;
            selectedItemId = R.id.myAcountLayout;

            // A confirmed email is taken to mean signed in: those users get the subclass account
            // page, and all others get the email entry page.
            showPage(KioskLogic.getInstance().getAccount().isEmailConfirmed() ? createAccountFragment() : new EmailFragment());
        }
    }

    public void showSettings() {
        skipNavigation = false;
        selectedItemId = R.id.imgSettings;
        showPage(createSettingsFragment());
    }

    private void uncheckMenuItems() {
        // The menu size is read once before the loop, and every item loses its check mark when a
        // header page is shown instead.
        for (int i=0, l=navigationView.getMenu().size(); i<l; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    public void updateHeader() {
        if (KioskLogic.getInstance().getAccount().isEmailConfirmed()) {    //signed in
            accountNameView.setText(R.string.drawer_header_my_account);
            String email = KioskLogic.getInstance().getAccount().getEmail();
            emailView.setText(email);
        } else {                    //not signed in
            accountNameView.setText(R.string.drawer_header_sign_in);
            emailView.setText(R.string.drawer_header_welcome_guest);
        }
    }

    public void showPage(TitledFragment fragment) {
        replaceFragment(fragment, false);
        toolbar.setTitle(fragment.getTitle());
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);

        if (addToBackStack) {
            // Only pages added with addToBackStack can be undone by back; showPage never adds one,
            // so its pages simply replace each other.
            transaction = transaction.addToBackStack("");
        }

        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
        // state has been saved, at the cost that the change may be lost if the activity is
        // restored.
        transaction.commitAllowingStateLoss();
    }

    private void showPrivacyNotice() {
        PreferenceStore prefStore = KioskLogic.getInstance().getServices().getSettings();

        final View consentLayer = findViewById(R.id.layoutConsentLayer);

        long currentTime = System.currentTimeMillis();
        // With no stored value the default is the current time, so the check below passes and the
        // notice shows on first launch; after that it shows again once the stored expiry has
        // passed.
        long expireTime = prefStore.getLong("PrivacyPolicyExpireTimestamp", currentTime);

        if ( expireTime <= currentTime) {
            consentLayer.setVisibility(View.VISIBLE);

            // The policy name is wrapped in an anchor tag so it renders as a link, while clicks
            // reach openPrivacyPolicy through the listener on the whole TextView.
            String agreementNote = String.format("%s <a href=\"\">%s.</a>",
                    getString(R.string.privacy_policy_agreement),
                    getString(R.string.privacy_policy));

            TextView tvPrivacyPolicy = consentLayer.findViewById(R.id.tvPrivacyPolicy);
            tvPrivacyPolicy.setText(Html.fromHtml(agreementNote));
            tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPrivacyPolicy();
                }
            });

            View btnClose = consentLayer.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which
                    // exceeds the int maximum of 2,147,483,647, so the 30L literal keeps the
                    // product in long arithmetic.
                    long expireTime = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000);
                    prefStore.putLong("PrivacyPolicyExpireTimestamp", expireTime); //30 days

                    consentLayer.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then gives the subclass a chance to close a
        // sub-screen, and only then falls through to the default handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {

            if (!closeSubScreen()) {
                super.onBackPressed();
            }
        }
    }

    protected void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply custom fonts to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Return true to display menuItem as the selected item
        int id = menuItem.getItemId();

        // A new id is recorded and false is returned; tapping the id that is already selected
        // returns true.
        if (selectedItemId != id) {
            selectedItemId = menuItem.getItemId();
            return false;
        }

        return true;
    }

    public abstract void showLibrary();


    @Override
    public void onFileReady(final Issue issue, final boolean isTeaser) {
        // A finished preview reports from its download thread, so the dialog is shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppStoreHelper.showNoReaderDialog(BaseMainActivity.this, issue, isTeaser);
            }
        });
    }

    protected void showRatingPrompt(String packageName, String zendeskUrl, String zendeskAppId, String zendeskOauthId) {
        KioskLogic.getInstance().getDialogManager().showRatingPrompt(this, packageName, zendeskUrl, zendeskAppId, zendeskOauthId);
    }

    public void showError(String message) {
        showMessage(message, getString(R.string.error_dialog_title));
    }

    private void displayMessageDialog(final String message, final String title) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // A null title gives an untitled dialog; showError always passes the error title.
        if (title != null) {
            dialogBuilder.setTitle(title);
        }

        AppStoreHelper.applyDialogFont(this, dialogBuilder);
    }

    public void showMessage(final String message, final String title) {
        // The work is posted to the UI thread so that callers on background threads can report
        // messages.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayMessageDialog(message, title);
            }
        });
    }

}
