/*
 * Page that lists the users and groups a ticket may be assigned to. onStart runs
 * GetAllowedUsersTask, which fetches JSON from the URL given in the arguments, keeps entries with
 * a non-zero access, an objid and a non-empty name, and sorts them. Back on the main thread it
 * either shows the error text or fills the sticky-header list and cross-fades it in over the
 * progress bar. Tapping a row stores that item and advances the wizard, which then calls
 * dataForNextPage to carry its name and id forward.
 */
package com.telnedor.prtgandroid.wizards;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.TicketUsersAdapter;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UserListWizardFragment extends WizardFragment {
    public static final String USERS_URL = "users_url";
    private ProgressBar mProgressBar;
    private StickyListHeadersListView mUserList;
    private TicketUsersAdapter mTicketUsersAdapter;
    private TicketUsersAdapter.TicketUserItem mSelectedUser;
    private String mUsersUrl;
    private TextView mMessageView;

    @Override
    public Bundle dataForNextPage() {
        Bundle nextBundle = new Bundle();
        // mSelectedUser is set in the click listener just before goForward, which is what leads
        // WizardActivity to call this.
        nextBundle.putString(AssignTicketWizardFragment.NAME_KEY, mSelectedUser.name);
        nextBundle.putInt(AssignTicketWizardFragment.ID_KEY, mSelectedUser.id);
        return nextBundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_list_wizard_fragment, null);

        // An absent URL becomes an empty string.
        mUsersUrl = getArguments().getString(USERS_URL, "");

        mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        mUserList = (StickyListHeadersListView)view.findViewById(R.id.usersList);
        mMessageView = (TextView)view.findViewById(R.id.textView);

        mUserList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter stays null until a load succeeds, so taps before that do nothing.
                if(mTicketUsersAdapter != null) {
                    mSelectedUser = mTicketUsersAdapter.getItem(position);
                    mWizardActivity.goForward();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so the list is fetched again each time the page becomes visible.
        new GetAllowedUsersTask(mUsersUrl).execute();
    }

    public static class UserGroupComparator implements Comparator<TicketUsersAdapter.TicketUserItem> {
        @Override
        public int compare(TicketUsersAdapter.TicketUserItem lhs, TicketUsersAdapter.TicketUserItem rhs) {
            // Same type sorts by name ignoring case; different types sort by descending ordinal,
            // e.g. an ordinal-1 item against an ordinal-0 item gives 0 - 1 = -1, so the ordinal-1
            // type comes first.
            if (lhs.type == rhs.type)
                return lhs.name.compareToIgnoreCase(rhs.name);
            else
                return rhs.type.ordinal() - lhs.type.ordinal();
        }
    }

    public class GetAllowedUsersTask extends AsyncTask<Void, Void, GetAllowedUsersTaskResponse> {

        private String mUrl;

        public GetAllowedUsersTask(String url) {
            mUrl = url;
        }

        @Override
        public GetAllowedUsersTaskResponse doInBackground(Void... params) {
            GetAllowedUsersTaskResponse response = new GetAllowedUsersTaskResponse();
            List<TicketUsersAdapter.TicketUserItem> items = new ArrayList<TicketUsersAdapter.TicketUserItem>();
            try {
                String json = NetworkWrapper.fetch(mUrl);

                JsonObject rootObject = new JsonParser().parse(json).getAsJsonObject();
                if (!rootObject.has("userlist"))
                    throw new Exception("Invalid JSON: Missing userlist");
                JsonArray userArray = rootObject.getAsJsonArray("userlist");
                int userArraySize = userArray.size();

                for (int i = 0; i < userArraySize; ++i) {
                    JsonObject userObject = userArray.get(i).getAsJsonObject();

                    // access acts as a keep flag: any reason below to drop the entry forces it to
                    // 0.
                    int access = 0;

                    if (userObject.has("access"))
                        access = userObject.get("access").getAsInt();

                    // Entries without objid are dropped, since the id is read from it below.
                    if (!userObject.has("objid"))
                        access = 0;

                    String username = "";

                    // The assignment inside the condition keeps the name for the item; a missing
                    // or empty name drops the entry.
                    if (!userObject.has("name") || Utilities.isEmpty(username = userObject.get("name").getAsString()))
                        access = 0;

                    if (access != 0) {
                        // objid is read as a string and parsed; a non-numeric value throws and
                        // fails the whole load.
                        int id = Integer.valueOf(userObject.get("objid").getAsString());

                        int isGroup = 0;
                        if (userObject.has("isgroup"))
                            isGroup = userObject.get("isgroup").getAsInt();

                        TicketUsersAdapter.TicketUserItem newUserItem = new TicketUsersAdapter.TicketUserItem();
                        newUserItem.id = id;
                        newUserItem.name = username;
                        // Only isgroup 1 marks a group; any other value or a missing field makes a
                        // user.
                        if (isGroup == 1) {
                            newUserItem.type = TicketUsersAdapter.TicketUserItemType.GROUP;
                            newUserItem.headerType = TicketUsersAdapter.TicketUserHeaderType.GROUPS;
                        } else {
                            newUserItem.type = TicketUsersAdapter.TicketUserItemType.USER;
                            newUserItem.headerType = TicketUsersAdapter.TicketUserHeaderType.USERS;
                        }
                        items.add(newUserItem);
                    }
                }

                Collections.sort(items, new UserGroupComparator());
            } catch (Exception e) {
                response.hasError = true;
                // getLocalizedMessage can be null, which leaves the message view empty.
                response.errorMessage = e.getLocalizedMessage();
            }

            response.items = items;
            return response;
        }

        @Override
        public void onPostExecute(GetAllowedUsersTaskResponse response) {
            if(response.hasError) {
                // The list stays hidden; only the error text remains visible.
                mMessageView.setText(response.errorMessage);
                mProgressBar.setVisibility(View.GONE);
            } else {
                mTicketUsersAdapter = new TicketUsersAdapter(getActivity(), response.items);
                mUserList.setAdapter(mTicketUsersAdapter);
                // Hides the progress bar and shows the now-filled list.
                ViewUtilities.crossFadeViews(mProgressBar, mUserList);
            }
        }
    }

    public class GetAllowedUsersTaskResponse {
        public boolean hasError = false;
        public String errorMessage;
        public List<TicketUsersAdapter.TicketUserItem> items;

        /**
         * Only the enclosing fragment can create responses.
         */
        private GetAllowedUsersTaskResponse() {}
    }
}
