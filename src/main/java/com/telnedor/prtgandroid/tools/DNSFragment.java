/*
 * Runs DNS lookups for a host and shows each answer as a card of typed record rows, newest card on
 * top. Pressing the tool button calls go, which starts ResolverService with the chosen record
 * type, nameserver and this fragment's user tag. The answer comes back as a ResolutionEvent on the
 * EventBus, which is registered only between onResume and onPause. It is routed to the failure,
 * reverse or forward display method, each of which inflates a result layout and fills it with one
 * row per record. A nameserver spinner backed by the tools content provider lets the user add
 * servers, pick one and delete one by long press, with mLastSelected restoring the selection when
 * an add is abandoned.
 */
package com.telnedor.prtgandroid.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ResolutionEvent;
import com.telnedor.prtgandroid.models.ResolverResult;
import com.telnedor.prtgandroid.provider.ToolsContentProvider;
import com.telnedor.prtgandroid.services.ResolverService;
import com.telnedor.prtgandroid.utility.Utilities;

import de.greenrobot.event.EventBus;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.SPFRecord;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SSHFPRecord;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;
import org.xbill.DNS.utils.base16;

public class DNSFragment extends ToolsFragment implements AdapterView.OnItemSelectedListener,
	View.OnLongClickListener
{
	/**
	 * Sent with every lookup request and compared in onEventMainThread, so events meant for other
	 * users of the resolver service are ignored.
	 */
	private static final String USERTAG = "dnsfragment";

	private LinearLayout mServerSettingLayout;
	private LinearLayout mResultsLayout;
	private ScrollView mScrollView;
	private ProgressBar mProgressBar;
	private Spinner mTypeSpinner;
	private Spinner mNameserverSpinner;
	private ToolsListener mToolsListener;
	/**
	 * Spinner layout: position 0 is the add entry, position 1 the default resolver, 2 and up the
	 * stored servers. Starting at 1 means the default resolver is restored if the first add dialog
	 * is cancelled.
	 */
	private int mLastSelected = 1;

	private void displayFailure(ResolutionEvent event)
	{
		// Type.string turns the numeric query type into its mnemonic, for example the A record
		// code into "A", for the card heading.
		String hostType = Type.string(event.queryType);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.tools_dns_query_result, null);

		TextView typeTextView = (TextView) layout.findViewById(R.id.typeTextView);
		typeTextView.setText(hostType);

		TextView hostTextView = (TextView) layout.findViewById(R.id.hostTextView);
		hostTextView.setText(event.query);

		TextView nameserverTextView = (TextView) layout.findViewById(R.id.nameserverTextView);

		// A null or empty nameserver means the request used the default resolver, so the localized
		// default label is shown in parentheses instead.
		if (event.nameserver != null && !event.nameserver.isEmpty())
		{
			nameserverTextView.setText(String.format("(%s)", event.nameserver));
		}
		else
		{
			nameserverTextView.setText(String.format("(%s)", getString(R.string.dns_nameserver_default)));
		}

		TableLayout table = (TableLayout) layout.findViewById(R.id.resultTable);
		// A failure card holds a single error row in place of record rows.
		View error = newError(inflater, event.errorMessage);
		table.addView(error);
		// Inserting at index 0 puts the newest lookup above earlier ones, which stay in the list.
		mResultsLayout.addView(layout, 0);

		// Reverses the visibility swap made in go, hiding the spinner and revealing the results.
		mProgressBar.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
	}

	private void displayResults(ResolutionEvent event)
	{
		String hostType = Type.string(event.queryType);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.tools_dns_query_result, null);

		TextView typeTextView = (TextView) layout.findViewById(R.id.typeTextView);
		typeTextView.setText(hostType);

		TextView hostTextView = (TextView) layout.findViewById(R.id.hostTextView);
		hostTextView.setText(event.query);

		TextView nameserverTextView = (TextView) layout.findViewById(R.id.nameserverTextView);

		if (event.nameserver != null && !event.nameserver.isEmpty())
		{
			nameserverTextView.setText(String.format("(%s)", event.nameserver));
		}
		else
		{
			nameserverTextView.setText(String.format("(%s)", getString(R.string.dns_nameserver_default)));
		}

		TableLayout table = (TableLayout) layout.findViewById(R.id.resultTable);

		// Each record gets a row built by the matching helper, and the helper's cast relies on
		// this switch having checked the type. Types without a helper hit continue and add no row,
		// so a lookup returning only such records shows an empty card.
		for (ResolverResult result : event.results)
		{
			View resultView;

			switch (result.record.getType())
			{
				case Type.A:
				{
					resultView = newARecord(inflater, result.record);
					break;
				}
				case Type.CNAME:
				{
					resultView = newCNAMERecord(inflater, result.record);
					break;
				}
				case Type.MX:
				{
					resultView = newMXRecord(inflater, result.record);
					break;
				}
				case Type.NS:
				{
					resultView = newNSRecord(inflater, result.record);
					break;
				}
				case Type.TXT:
				{
					resultView = newTXTRecord(inflater, result.record);
					break;
				}
				case Type.AAAA:
				{
					resultView = newAAAARecord(inflater, result.record);
					break;
				}
				case Type.SOA:
				{
					resultView = newSOARecord(inflater, result.record);
					break;
				}
				case Type.SRV:
				{
					resultView = newSRVRecord(inflater, result.record);
					break;
				}
				case Type.SSHFP:
				{
					resultView = newSSHFPRecord(inflater, result.record);
					break;
				}
				case Type.SPF:
				{
					resultView = newSPFRecord(inflater, result.record);
					break;
				}
				default:
					continue;
			}

			table.addView(resultView);
		}

		mResultsLayout.addView(layout, 0);

		mProgressBar.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverse results carry a single host name string, not records, so the card is labelled HOST
	 * and its nameserver field is left as inflated.
	 */
	private void displayReverseResult(ResolutionEvent event)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.tools_dns_query_result, null);

		TextView typeTextView = (TextView) layout.findViewById(R.id.typeTextView);
		typeTextView.setText("HOST");

		TextView hostTextView = (TextView) layout.findViewById(R.id.hostTextView);
		hostTextView.setText(event.query);

		TableLayout table = (TableLayout) layout.findViewById(R.id.resultTable);
		View reverse = newReverse(inflater, event.reverseResult);
		table.addView(reverse);
		mResultsLayout.addView(layout, 0);

		mProgressBar.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Each record helper builds the same row shape: a type and TTL column from
	 * newResultTypeColumn, then a type-specific layout with the record's fields.
	 */
	private View newAAAARecord(LayoutInflater inflater, Record record)
	{
		AAAARecord aaaaRecord = (AAAARecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "AAAA", aaaaRecord.getTTL());
		row.addView(resultColumn);

		TableLayout dns = (TableLayout) inflater.inflate(R.layout.dns_aaaa, null);

		TextView hostTextView = (TextView) dns.findViewById(R.id.ipTextView);
		// getHostAddress gives the textual IPv6 form of the address.
		hostTextView.setText(aaaaRecord.getAddress().getHostAddress());

		row.addView(dns);
		return row;
	}

	private View newARecord(LayoutInflater inflater, Record record)
	{
		ARecord aRecord = (ARecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "A", aRecord.getTTL());
		row.addView(resultColumn);

		TableLayout dns = (TableLayout) inflater.inflate(R.layout.dns_a, null);

		TextView hostTextView = (TextView) dns.findViewById(R.id.hostTextView);
		hostTextView.setText(aRecord.getName().toString());

		TextView ipTextView = (TextView) dns.findViewById(R.id.ipTextView);
		ipTextView.setText(aRecord.getAddress().getHostAddress());

		row.addView(dns);
		return row;
	}

	private View newCNAMERecord(LayoutInflater inflater, Record record)
	{
		CNAMERecord cnameRecord = (CNAMERecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "CNAME", cnameRecord.getTTL());
		row.addView(resultColumn);

		TableLayout dns = (TableLayout) inflater.inflate(R.layout.dns_cname, null);

		TextView aliasTextView = (TextView) dns.findViewById(R.id.aliasTextView);
		aliasTextView.setText(cnameRecord.getAlias().toString());

		row.addView(dns);
		return row;
	}

	/**
	 * Uses a dedicated error column layout instead of the type and TTL column, since a failure has
	 * no record type or TTL.
	 */
	private View newError(LayoutInflater inflater, String error)
	{
		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = (LinearLayout) inflater.inflate(R.layout.dns_error_column, null);
		row.addView(resultColumn);

		LinearLayout dns = (LinearLayout) inflater.inflate(R.layout.dns_failure, null);

		TextView errorTextView = (TextView) dns.findViewById(R.id.errorTextView);
		errorTextView.setText(error);

		row.addView(dns);
		return row;
	}

	private View newMXRecord(LayoutInflater inflater, Record record)
	{
		MXRecord mxRecord = (MXRecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "MX", mxRecord.getTTL());
		row.addView(resultColumn);

		TableLayout dns = (TableLayout) inflater.inflate(R.layout.dns_mx, null);

		TextView hostTextView = (TextView) dns.findViewById(R.id.hostTextView);
		hostTextView.setText(mxRecord.getTarget().toString());

		TextView priorityTextView = (TextView) dns.findViewById(R.id.priorityTextView);
		priorityTextView.setText(String.valueOf(mxRecord.getPriority()));

		row.addView(dns);
		return row;
	}

	private View newNSRecord(LayoutInflater inflater, Record record)
	{
		NSRecord nsRecord = (NSRecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "NS", nsRecord.getTTL());
		row.addView(resultColumn);

		TableLayout dns = (TableLayout) inflater.inflate(R.layout.dns_ns, null);

		TextView hostTextView = (TextView) dns.findViewById(R.id.hostTextView);
		hostTextView.setText(nsRecord.getTarget().toString());

		row.addView(dns);
		return row;
	}

	/**
	 * The TTL is shown as a plain number of seconds with no unit conversion, so a TTL of 3600
	 * shows as "3600".
	 */
	private LinearLayout newResultTypeColumn(LayoutInflater inflater, String recordType, long ttl)
	{
		LinearLayout result = (LinearLayout) inflater.inflate(R.layout.dns_result_column, null);
		TextView recordTypeTextView = (TextView) result.findViewById(R.id.recordType);
		recordTypeTextView.setText(recordType);

		TextView ttlTextView = (TextView) result.findViewById(R.id.ttlTextView);
		ttlTextView.setText(String.valueOf(ttl));

		return result;
	}

	private View newReverse(LayoutInflater inflater, String reverse)
	{
		TableRow row = new TableRow(getActivity());
		// A reverse answer has no TTL, so 0 is passed and shown in the TTL column.
		LinearLayout resultColumn = newResultTypeColumn(inflater, "HOST", 0);
		row.addView(resultColumn);

		LinearLayout dns = (LinearLayout) inflater.inflate(R.layout.dns_reverse, null);

		TextView hostTextView = (TextView) dns.findViewById(R.id.hostTextView);
		hostTextView.setText(reverse);

		row.addView(dns);
		return row;
	}

	private View newSOARecord(LayoutInflater inflater, Record record)
	{
		SOARecord soaRecord = (SOARecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "SOA", soaRecord.getTTL());
		row.addView(resultColumn);

		TableLayout dns = (TableLayout) inflater.inflate(R.layout.dns_soa, null);

		TextView hostTextView = (TextView) dns.findViewById(R.id.hostTextView);
		hostTextView.setText(soaRecord.getHost().toString());

		TextView administratorTextView = (TextView) dns.findViewById(R.id.administratorTextView);
		administratorTextView.setText(soaRecord.getAdmin().toString());

		TextView serialTextView = (TextView) dns.findViewById(R.id.serialTextView);
		serialTextView.setText(String.valueOf(soaRecord.getSerial()));

		TextView minimumTextView = (TextView) dns.findViewById(R.id.minimumTextView);
		minimumTextView.setText(String.valueOf(soaRecord.getMinimum()));

		TextView refreshTextView = (TextView) dns.findViewById(R.id.refreshTextView);
		refreshTextView.setText(String.valueOf(soaRecord.getRefresh()));

		TextView retryTextView = (TextView) dns.findViewById(R.id.retryTextView);
		retryTextView.setText(String.valueOf(soaRecord.getRetry()));

		TextView expireTextView = (TextView) dns.findViewById(R.id.expireTextView);
		expireTextView.setText(String.valueOf(soaRecord.getExpire()));

		row.addView(dns);
		return row;
	}

	private View newSPFRecord(LayoutInflater inflater, Record record)
	{
		SPFRecord spfRecord = (SPFRecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "SPF", spfRecord.getTTL());
		row.addView(resultColumn);

		LinearLayout dns = (LinearLayout) inflater.inflate(R.layout.dns_spf, null);

		TextView txtTextView = (TextView) dns.findViewById(R.id.spfTextView);
		// The record's character strings are joined with single spaces, so two strings "a" and "b"
		// show as "a b".
		txtTextView.setText(TextUtils.join(" ", spfRecord.getStrings()));

		row.addView(dns);
		return row;
	}

	private View newSRVRecord(LayoutInflater inflater, Record record)
	{
		SRVRecord srvRecord = (SRVRecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "SRV", srvRecord.getTTL());
		row.addView(resultColumn);

		TableLayout dns = (TableLayout) inflater.inflate(R.layout.dns_srv, null);

		TextView targetTextView = (TextView) dns.findViewById(R.id.targetTextView);
		targetTextView.setText(srvRecord.getTarget().toString());

		TextView portTextView = (TextView) dns.findViewById(R.id.portTextView);
		portTextView.setText(String.valueOf(srvRecord.getPort()));

		TextView priorityTextView = (TextView) dns.findViewById(R.id.priorityTextView);
		priorityTextView.setText(String.valueOf(srvRecord.getPriority()));

		TextView weightTextView = (TextView) dns.findViewById(R.id.weightTextView);
		weightTextView.setText(String.valueOf(srvRecord.getWeight()));

		row.addView(dns);
		return row;
	}

	private View newSSHFPRecord(LayoutInflater inflater, Record record)
	{
		SSHFPRecord sshfpRecord = (SSHFPRecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "SSHFP", sshfpRecord.getTTL());
		row.addView(resultColumn);

		TableLayout dns = (TableLayout) inflater.inflate(R.layout.dns_sshfp, null);

		TextView algTextView = (TextView) dns.findViewById(R.id.algTextView);

		// Only the DSS and RSA algorithm codes are named; any other code in the record shows as
		// N/A.
		if (sshfpRecord.getAlgorithm() == SSHFPRecord.Algorithm.DSS)
		{
			algTextView.setText("DSS");
		}
		else if (sshfpRecord.getAlgorithm() == SSHFPRecord.Algorithm.RSA)
		{
			algTextView.setText("RSA");
		}
		else
		{
			algTextView.setText("N/A");
		}

		TextView digestTextView = (TextView) dns.findViewById(R.id.digestTextView);

		// SHA1 is the only digest type named here; every other digest type shows N/A.
		if (sshfpRecord.getDigestType() == SSHFPRecord.Digest.SHA1)
		{
			digestTextView.setText("SHA1");
		}
		else
		{
			digestTextView.setText("N/A");
		}

		TextView fpTextView = (TextView) dns.findViewById(R.id.fpTextView);
		// The raw fingerprint bytes are shown as hexadecimal text.
		fpTextView.setText(base16.toString(sshfpRecord.getFingerPrint()));

		row.addView(dns);
		return row;
	}

	private View newTXTRecord(LayoutInflater inflater, Record record)
	{
		TXTRecord txtRecord = (TXTRecord) record;

		TableRow row = new TableRow(getActivity());
		LinearLayout resultColumn = newResultTypeColumn(inflater, "TXT", txtRecord.getTTL());
		row.addView(resultColumn);

		LinearLayout dns = (LinearLayout) inflater.inflate(R.layout.dns_txt, null);

		TextView txtTextView = (TextView) dns.findViewById(R.id.txtTextView);
		txtTextView.setText(TextUtils.join(" ", txtRecord.getStrings()));

		row.addView(dns);
		return row;
	}

	/**
	 * Rebuilds the whole nameserver adapter from the content provider each time it is called,
	 * after an add, after a delete and on view creation. The two fixed entries are added first so
	 * stored servers always start at position 2.
	 */
	private void setNameserverSpinner(boolean setOnAdd)
	{
		//Get the nameservers from ContentProvider
		String[] projection =
		{
			"server"
		};

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
		adapter.add(getString(R.string.dns_nameserver_add_new_nameserver));
		adapter.add(getString(R.string.dns_nameserver_default));

		ContentResolver contentResolver = getActivity().getContentResolver();
		// Rows come back sorted by _id ascending, so the add path's choice of the last entry
		// depends on this order.
		Cursor cursor = contentResolver.query(ToolsContentProvider.TOOLS_NAMESERVERS, projection, null, null,
			"_id ASC");

		while (cursor.moveToNext())
		{
			adapter.add(cursor.getString(0));
		}

		cursor.close();
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mNameserverSpinner.setAdapter(adapter);

		// After an add the last entry is selected and remembered; for example with two stored
		// servers the count is 4 and mLastSelected becomes 3. Otherwise the default resolver at
		// position 1 is selected.
		if (setOnAdd)
		{
			mLastSelected = mNameserverSpinner.getCount() - 1;
			mNameserverSpinner.setSelection(mLastSelected);
		}
		else
		{
			mNameserverSpinner.setSelection(1);
		}
	}

	/**
	 * Does nothing, so a lookup already handed to the service is not stopped from here.
	 */
	@Override
	public void cancel()
	{
		//We don't have this yet
	}

	@Override
	public void go(String argument)
	{
		// An empty resolver extra stands for the default resolver; only positions above 1 hold a
		// real server name.
		String nameserver = "";

		if (mNameserverSpinner.getSelectedItemPosition() > 1)
		{
			nameserver = mNameserverSpinner.getSelectedItem().toString();
		}

		Intent intent = new Intent(getActivity(), ResolverService.class);
		intent.putExtra("server", argument);
		// Type.value converts the spinner's mnemonic text back into the numeric type code the
		// service receives.
		intent.putExtra("type", Type.value(mTypeSpinner.getSelectedItem().toString()));
		intent.putExtra("userTag", USERTAG);
		intent.putExtra("resolver", nameserver);

		// Progress is shown and results hidden until a matching ResolutionEvent arrives and a
		// display method swaps them back.
		mProgressBar.setVisibility(View.VISIBLE);
		mScrollView.setVisibility(View.GONE);

		getActivity().startService(intent);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// The host activity must implement ToolsListener; a failed cast is rethrown with a
			// message naming the activity.
			mToolsListener = (ToolsListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement ToolsListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tools_dns, container, false);

		// The server settings bar is inflated without a parent because the host attaches it in
		// onResume and detaches it in onPause.
		mServerSettingLayout = (LinearLayout) inflater.inflate(R.layout.tools_dns_server_setting, null, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mScrollView = (ScrollView) view.findViewById(R.id.resultScrollView);
		mResultsLayout = (LinearLayout) view.findViewById(R.id.resultsLayout);

		// Both spinners live in the settings bar, not in the fragment's own view.
		mTypeSpinner = (Spinner) mServerSettingLayout.findViewById(R.id.typeSpinner);
		mNameserverSpinner = (Spinner) mServerSettingLayout.findViewById(R.id.nameserverSpinner);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.dns_lookup_types,
			android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSpinner.setAdapter(adapter);
		// Setting the listener before the adapter is filled means the initial selection of the
		// default entry also passes through onItemSelected and is recorded in mLastSelected.
		mNameserverSpinner.setOnItemSelectedListener(this);
		mNameserverSpinner.setOnLongClickListener(this);

		setNameserverSpinner(false);

		return view;
	}

	/**
	 * EventBus calls methods named onEventMainThread on the main thread, which the view updates
	 * below require.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"})
	public void onEventMainThread(final ResolutionEvent event)
	{
		if (event.userTag.equals(USERTAG))
		{
			// The listener is told the lookup finished before the result is drawn, for errors and
			// successes alike.
			mToolsListener.finished();

			if (event.isError)
			{
				displayFailure(event);
			}
			else
			{
				// Reverse lookups are reported with a single host name string rather than a record
				// list, so they need their own display path.
				if (event.resolutionType == ResolutionEvent.ResolutionType.REVERSE)
				{
					displayReverseResult(event);
				}
				else
				{
					displayResults(event);
				}
			}
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, View view, int position, long id)
	{
		// Position 0 is the "add new" entry. Save inserts the typed text, even if empty, then
		// selects the new server. Cancel, back or an outside tap restores mLastSelected so the add entry does not stay
		// selected.
		if (position == 0)
		{
			final EditText servernameEdit = new EditText(getActivity());

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(servernameEdit);
			builder.setMessage("Server name");
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ContentValues contentValues = new ContentValues();
					contentValues.put("server", servernameEdit.getText().toString());
					getActivity().getContentResolver().insert(ToolsContentProvider.TOOLS_NAMESERVERS, contentValues);

					// Passing true rebuilds the list and selects the newly added server, which is
					// the last entry.
					setNameserverSpinner(true);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					parent.setSelection(mLastSelected);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					parent.setSelection(mLastSelected);
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else
		{
			mLastSelected = position;
		}
	}

	@Override
	public boolean onLongClick(View anchorView)
	{
		// The cast holds because this listener is registered only on the nameserver spinner.
		@SuppressWarnings("unchecked") final AdapterView<SpinnerAdapter> spinner =
			(AdapterView<SpinnerAdapter>) anchorView;

		int position = spinner.getSelectedItemPosition();

		// Only stored servers can be deleted; on the add and default entries false is returned so
		// the long press is not consumed.
		if (position > 1)
		{
			final String nameserver = spinner.getItemAtPosition(position).toString();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String message = String.format(getString(R.string.dns_nameserver_delete_confirmation), nameserver);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Rows are matched by server text, so every stored row with the same name is
					// removed at once.
					String whereClause = "server = ?";
					String[] whereArgs =
					{
						nameserver
					};

					getActivity().getContentResolver().delete(ToolsContentProvider.TOOLS_NAMESERVERS, whereClause,
						whereArgs);
					// After a delete the list is rebuilt and the default resolver is selected
					// again, since the deleted entry is gone.
					setNameserverSpinner(false);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);

			builder.show();

			return true;
		}

		return false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pairs with onResume: the settings bar and the event registration exist only while the
		// fragment is resumed, so results posted while paused do not reach this fragment.
		mToolsListener.detachView(mServerSettingLayout);
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The settings bar is handed to the host each time the fragment resumes, and the subtitle
		// and button text are set to the lookup label.
		mToolsListener.attachView(mServerSettingLayout);

		String lookup = getResources().getString(R.string.lookup);

		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(lookup);
		mToolsListener.setButtonText(lookup);

		// Registers this fragment only for ResolutionEvent, the one type it handles.
		EventBus.getDefault().register(this, ResolutionEvent.class);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reports a screen view named DNS each time the fragment starts.
		Utilities.sendAnalyticScreen("DNS");
	}
}
