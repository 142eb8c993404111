/*
 * Inflates one shared page layout and fills its image and caption from a single boolean, so both
 * intro pages use the same fragment class.
 */
package fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import infinit.android.R;

/**
 * One page of the intro. The <fragment> id in activity_onboarding picks which page it shows.
 */
public class OnBoardingPageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_onboarding_page, container, false);
		// getId() is the id of the <fragment> tag that placed this fragment; any id other than
		// fragmentPage1 gets the second page's image and text.
		boolean firstPage = getId() == R.id.fragmentPage1;
		((ImageView) view.findViewById(R.id.pageImage)).setImageResource(firstPage ? R.drawable.home_icon_onboarding_sent : R.drawable.home_icon_onboarding_feed);
		((TextView) view.findViewById(R.id.pageText)).setText(firstPage ? "Send files of any size to anyone" : "Get them on all your devices");
		return view;
	}
}
