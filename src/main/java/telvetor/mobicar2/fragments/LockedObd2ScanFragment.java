/*
 * Shows the OBD2 scan screen with a LockScreen view laid over it, while all scan behaviour is
 * inherited unchanged from Obd2ScanFragment.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import telvetor.mobicar2.views.LockScreen;

public class LockedObd2ScanFragment extends Obd2ScanFragment {
	public static LockedObd2ScanFragment newInstance(String title, int titleSrc) {
		LockedObd2ScanFragment fragment = new LockedObd2ScanFragment();
		fragment.setTitle2(title, titleSrc);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The result is the inflated root of the scan layout, cast so that the lock screen can be
		// added to it as a child.
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		LockScreen lockScreen = new LockScreen(getActivity());
		assert view != null;
		// The lock screen is added as the last child of that root, after all scan views.
		view.addView(lockScreen);
		return view;
	}
}
