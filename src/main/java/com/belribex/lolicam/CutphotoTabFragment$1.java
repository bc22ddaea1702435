package com.belribex.lolicam;

import com.cameras.faceycam.R;

final class CutphotoTabFragment$1 implements BaseListAdapter.OnItemSelectListener {
    final CutphotoTabFragment fragment;
    CutphotoTabFragment$1(CutphotoTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(int position) {
        // The selection is set first. Tabs 4 to 8 set the same index again after notifying the
        // listener.
        fragment.adapter.setSelectedIndex(position);
        // Positions outside 0 to 8 are ignored beyond the selection change above.
        switch(position) {
            case 0:
                if (fragment.listener != null) {
                    fragment.listener.onStart();
                }
                break;
            case 1:
                if (fragment.listener != null) {
                    fragment.listener.onShow();
                }

                // Tab 1 reuses the cached RotationFragment, or one found by class name. Otherwise
                // a new one gets its callback and is added to container dc. Only an already cached
                // instance is shown with the animations.
                if (fragment.mainFragment == null) {
                    String name = RotationFragment.class.getName();
                    fragment.mainFragment = (RotationFragment)fragment.findFragment(name);
                    if (fragment.mainFragment == null) {
                        fragment.mainFragment = RotationFragment.newInstance();
                        fragment.mainFragment.callback = new CutphotoTabFragment$2(fragment);
                        fragment.addFragment(fragment.mainFragment, R.id.dc, name);
                    }
                } else {
                    fragment.showFragment(fragment.mainFragment, R.anim.s, R.anim.t);
                }
                break;
            case 2:
                if (fragment.listener != null) {
                    fragment.listener.onFinish();
                }
                break;
            case 3:
                if (fragment.listener != null) {
                    fragment.listener.onHide();
                }
                break;
            case 4:
                if (fragment.listener != null) {
                    // Tab positions map to listener page indices: 4->1, 5->4, 6->3, 7->16, 8->9.
                    fragment.listener.onPageSelected(1);
                }

               if(fragment.adapter!=null){
                    fragment.adapter.setSelectedIndex(4);
               }

                break;
            case 5:
                if (fragment.listener != null) {
                    fragment.listener.onPageSelected(4);
                }
                if(fragment.adapter!=null){
                    fragment.adapter.setSelectedIndex(5);
                }

                break;
            case 6:
                if (fragment.listener != null) {
                    fragment.listener.onPageSelected(3);
                }
                if(fragment.adapter!=null){
                    fragment.adapter.setSelectedIndex(6);
                }


                break;
            case 7:
                if (fragment.listener != null) {
                    fragment.listener.onPageSelected(16);
                }
                if(fragment.adapter!=null){
                    fragment.adapter.setSelectedIndex(7);
                }

                break;
            case 8:
                if (fragment.listener != null) {
                    fragment.listener.onPageSelected(9);
                }

                if(fragment.adapter!=null){
                    fragment.adapter.setSelectedIndex(8);
                }

                break;
        }

    }
}
