/*
 * Shows a list of OBD2 error items passed in through the arguments and lets the user confirm
 * clearing them. newInstance packs the list together with a title and an elevation. onCreate reads
 * the list back, and onCreateView hands it to an Obd2ErrorAdapter. The clear button opens a
 * ConfirmDialog targeted at this fragment. On confirmation the fragment pops the back stack and
 * calls the host's ErrorsClearedListener, leaving the clearing itself to the host. The host
 * context must implement that interface, or onAttach throws. The title and elevation arguments are
 * not read in this class.
 */
package telvetor.mobicar2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import telvetor.mobicar2.R;
import telvetor.mobicar2.adapters.Obd2ErrorAdapter;
import telvetor.mobicar2.library.dialog.ConfirmDialog;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.models.Obd2ErrorItem;
import telvetor.mobicar2.library.views.DividerItemDecoration;

import rx.subscriptions.CompositeSubscription;

public class ObdErrorListFragment extends InjectedFragment implements ConfirmDialog.ConfirmListener {
    /**
     * Called once the user confirms, after the back stack pop has been requested.
     */
    public interface ErrorsClearedListener {
        void onErrorsCleared();
    }

    public static ObdErrorListFragment newInstance(String title, int elevation, ArrayList<Obd2ErrorItem> errors) {
        ObdErrorListFragment fragment = new ObdErrorListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("elevation", elevation);
        args.putParcelableArrayList("errors", errors);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the field stays null and is passed to the adapter as it is.
            errors = getArguments().getParcelableArrayList("errors");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_obd2_list_errors, container, false);
        RecyclerView rvList = (RecyclerView) rootView.findViewById(R.id.rv_list);
        rvList.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.line_divider_black), false, true));
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        Obd2ErrorAdapter adapter = new Obd2ErrorAdapter();
        rvList.setAdapter(adapter);
        adapter.setErrors(errors);

        // The same string serves as the dialog's action and its fragment tag, and onConfirm checks
        // for it. withTargetFragment routes the dialog's result back to this fragment.
        rootView.findViewById(R.id.btn_clear_list).setOnClickListener(v -> {
            ConfirmDialog.newInstance("confirm_clear_errors", getString(R.string.obd2_errors_clear_confirm_text))
                    .withTargetFragment(this, 0).show(getFragmentManager(), "confirm_clear_errors");
        });
        return rootView;
    }

    ArrayList<Obd2ErrorItem> errors;

    private ErrorsClearedListener listener;

    public ObdErrorListFragment() {
    }

    /**
     * Fails fast when the host context does not implement ErrorsClearedListener, so a successful
     * attach always leaves listener set for onConfirm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ErrorsClearedListener) {
            listener = (ErrorsClearedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    protected void loadItem(DeviceImageCache device, CompositeSubscription subscriber) {

    }

    @Override
    protected void loadData(BleConnection2.ConnectionState connectionState) {

    }

    @Override
    public void onConfirm(String action, String value) {
        if (action.equals("confirm_clear_errors")) {
            // popBackStack only enqueues the pop, so the listener runs before this fragment is
            // actually removed.
            getActivity().getSupportFragmentManager().popBackStack();
            listener.onErrorsCleared();
        }
    }

    @Override
    public void onDecline(String action) {

    }
}
