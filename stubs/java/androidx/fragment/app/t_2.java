// Stand-in for a pager adapter base from outside code: a ViewPager adapter whose pages are the
// fragments that getItem makes; only the page in front is resumed.
package androidx.fragment.app;

public abstract class t_2 extends FragmentPagerAdapter {

    public t_2(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }
}
