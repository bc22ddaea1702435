package com.belribex.lolicam;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Support fragment base. Subclasses build their view in onCreateView(inflater, container); the
 * fragment helpers hand on to the host BaseActivity.
 */
public class BaseFragment extends Fragment {
    /** Screen width in pixels, set when the fragment is attached. */
    public int screenWidth;
    /** The fragment's arguments, set in onCreate (null when it has none). */
    protected Bundle arguments;
    /** The parent fragment (null for a fragment of the activity), set when attached. */
    protected Fragment host;
    /** The host activity's fragment manager, set when attached. */
    protected FragmentManager fragmentManager;
    private Locale locale;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        host = getParentFragment();
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        locale = getResources().getConfiguration().locale;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLocale(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkLocale(newConfig);
    }

    private void checkLocale(Configuration config) {
        Locale current = config.locale;
        if (current != null && !current.equals(locale)) {
            locale = current;
            onLocaleChanged(current);
        }
    }

    /** Called when the app's language changed while the fragment existed; texts are set again. */
    public void onLocaleChanged(Locale locale) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** Screen height in pixels. */
    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onDestroyView() {
        onViewDestroyed();
        super.onDestroyView();
    }

    /** Called when the fragment's view goes away; release what the view held. */
    public void onViewDestroyed() {
    }

    public BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    public Context getHostContext() {
        return getActivity();
    }

    /**
     * The application context, for work that must not hold the activity.
     */
    public Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    public Resources getHostResources() {
        return getActivity().getResources();
    }

    public FragmentManager getHostFragmentManager() {
        return getHostActivity().getFragmentManagerCompat();
    }

    public Fragment findFragment(String tag) {
        return getHostActivity().findFragment(tag);
    }

    public void addFragment(Fragment fragment, int containerId, String tag) {
        getHostActivity().addFragment(fragment, containerId, 0, 0, tag, true);
    }

    public void showFragment(Fragment fragment) {
        getHostActivity().showFragment(fragment, 0, 0, true);
    }

    public void showFragment(Fragment fragment, int enterAnim, int exitAnim) {
        getHostActivity().showFragment(fragment, enterAnim, exitAnim, true);
    }

    public void hideFragment(Fragment fragment) {
        getHostActivity().hideFragment(fragment);
    }
}
