/*
 * Shows a list of UDP messages, syslog entries and SNMP traps, as RecyclerView rows with a
 * different layout for each kind. getItemViewType picks a layout id from the message's exact
 * class, and onCreateViewHolder inflates that layout and wraps it in the matching holder.
 * onBindViewHolder fills the shared day, month, year and time fields from the message's raw
 * datetime, then fills the kind-specific fields by checking the holder's exact class. The message
 * list, mItems, comes from BaseWrappedAdapter and is read by position in both methods.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.SyslogMessage;
import com.telnedor.prtgandroid.models.TrapMessage;
import com.telnedor.prtgandroid.models.UdpMessage;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.Date;

public class UdpMessagesAdapter extends BaseWrappedAdapter<UdpMessage, UdpMessagesAdapter.UdpMessageViewHolder> {

    /**
     * Android DateFormat patterns: two-digit day, abbreviated month name, four-digit year, and a
     * 12-hour clock with AM/PM, so 14:07 shows as 02:07 PM.
     */
    private CharSequence dayFormat = "dd";
    private CharSequence monthFormat = "MMM";
    private CharSequence yearFormat = "yyyy";
    private CharSequence timeFormat = "hh:mm aa";

    // The layout resource id doubles as the view type.
    @Override
    public int getItemViewType(int position) {
        // Exact class equality, not instanceof, so a subclass of SyslogMessage or TrapMessage is
        // not matched here.
        if (mItems.get(position).getClass().equals(SyslogMessage.class)) {
            return R.layout.message_syslog_item;
        } else if (mItems.get(position).getClass().equals(TrapMessage.class)) {
            return R.layout.message_trap_item;
        } else {
            // Any other message class gets the base adapter's view type; onCreateViewHolder gives
            // it a syslog row unless that value happens to equal one of the two layout ids.
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(UdpMessageViewHolder holder, int position) {
        UdpMessage message = mItems.get(position);
        // The raw Delphi datetime is converted by the utility, and Date then reads the result as
        // milliseconds since the epoch.
        long delphiTime = Utilities.delphiTimeToUnixTime(message.getDatetimeRaw());
        Date syslogDate = new Date(delphiTime);
        // The month name and the AM/PM marker follow the device's default locale.
        CharSequence dateDay = DateFormat.format(dayFormat, syslogDate);
        CharSequence dateMonth = DateFormat.format(monthFormat, syslogDate);
        CharSequence dateYear = DateFormat.format(yearFormat, syslogDate);
        CharSequence dateTime = DateFormat.format(timeFormat, syslogDate);

        holder.syslogDay.setText(dateDay);
        holder.syslogMonth.setText(dateMonth);
        holder.syslogYear.setText(dateYear);
        holder.syslogTime.setText(dateTime);

        // The holder's exact class decides which fields are filled; a holder of any other class
        // keeps only the date fields set above.
        if (holder.getClass().equals(SyslogMessageViewHolder.class)) {
            SyslogMessageViewHolder syslogMessageViewHolder = (SyslogMessageViewHolder) holder;
            syslogMessageViewHolder.syslogSource.setText(message.getSource());
            // The message text is parsed as HTML, so markup is rendered rather than shown as tags.
            syslogMessageViewHolder.syslogMessage.setText(Html.fromHtml((message.getMessage())));
            syslogMessageViewHolder.syslogHostname.setText(message.getHost());
            // Several labels read model fields with other names: timestamp from knowntime,
            // severity from condition, facility from location, and app name from name.
            syslogMessageViewHolder.syslogTimestamp.setText(message.getKnowntime());
            syslogMessageViewHolder.syslogSeverity.setText(message.getCondition());
            syslogMessageViewHolder.syslogTag.setText(message.getTags());
            syslogMessageViewHolder.syslogFacility.setText(message.getLocation());
            syslogMessageViewHolder.syslogAppname.setText(message.getName());
            syslogMessageViewHolder.syslogProcId.setText(message.getProcid());
            syslogMessageViewHolder.syslogMsgId.setText(message.getMsgid());
        } else if (holder.getClass().equals(TrapMessageViewHolder.class)) {
            TrapMessageViewHolder snmpTrapMessageViewHolder = (TrapMessageViewHolder) holder;
            snmpTrapMessageViewHolder.snmpTrapSource.setText(message.getSource());
            // The trap labels also reuse generic model fields: agent from host, enterprise from
            // message, generic trap from msgid, specific trap from name, timeticks from knowntime,
            // and version from condition.
            snmpTrapMessageViewHolder.snmpTrapAgent.setText(message.getHost());
            snmpTrapMessageViewHolder.snmpTrapEnterprise.setText(message.getMessage());
            // Only the variable bindings are parsed as HTML; the other trap fields are set as
            // plain text.
            snmpTrapMessageViewHolder.snmpTrapBindings.setText(Html.fromHtml((message.getValue())));
            snmpTrapMessageViewHolder.snmpTrapGenTrap.setText(message.getMsgid());
            snmpTrapMessageViewHolder.snmpTrapSpecTrap.setText(message.getName());
            snmpTrapMessageViewHolder.snmpTrapTimeticks.setText(message.getKnowntime());
            snmpTrapMessageViewHolder.snmpTrapVersion.setText(message.getCondition());
        }
    }

    @Override
    public UdpMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // viewType is a layout id, as set in getItemViewType, so it is compared directly with the
        // two layout resources.
        if (viewType == R.layout.message_syslog_item) {
            // attachToRoot is false because the RecyclerView adds the row to the parent itself.
            View view = layoutInflater.inflate(R.layout.message_syslog_item, parent, false);
            return new SyslogMessageViewHolder(view);
        } else if (viewType == R.layout.message_trap_item) {
            View view = layoutInflater.inflate(R.layout.message_trap_item, parent, false);
            return new TrapMessageViewHolder(view);
        } else { // Unknown view types fall back to the syslog layout.
            View view = layoutInflater.inflate(R.layout.message_syslog_item, parent, false);
            return new SyslogMessageViewHolder(view);
        }
    }

    /**
     * Base holder for both row kinds, holding the date and time views that onBindViewHolder fills
     * for every message.
     */
    public static class UdpMessageViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.dayTextView)
        TextView syslogDay;
        @BindView(R.id.monthTextView)
        TextView syslogMonth;
        @BindView(R.id.yearTextView)
        TextView syslogYear;
        @BindView(R.id.timeTextView)
        TextView syslogTime;

        public UdpMessageViewHolder(View itemView) {
            super(itemView);
            // Binding here fills the four shared fields; subclasses bind again for their own
            // fields.
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Row holder for syslog messages; onBindViewHolder fills its ten extra fields only when the
     * holder's class is exactly this one.
     */
    public static class SyslogMessageViewHolder extends UdpMessageViewHolder {

        @BindView(R.id.syslogMessageSource)
        TextView syslogSource;
        @BindView(R.id.syslogMessageMessage)
        TextView syslogMessage;
        @BindView(R.id.syslogMessageHostname)
        TextView syslogHostname;
        @BindView(R.id.syslogMessageTimestamp)
        TextView syslogTimestamp;
        @BindView(R.id.syslogMessageSeverity)
        TextView syslogSeverity;
        @BindView(R.id.syslogMessageTag)
        TextView syslogTag;
        @BindView(R.id.syslogMessageFacility)
        TextView syslogFacility;
        @BindView(R.id.syslogMessageAppname)
        TextView syslogAppname;
        @BindView(R.id.syslogMessageProcId)
        TextView syslogProcId;
        @BindView(R.id.syslogMessageMsgId)
        TextView syslogMsgId;


        public SyslogMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Row holder for SNMP traps, with eight trap fields filled only when the holder's class is
     * exactly this one.
     */
    public static class TrapMessageViewHolder extends UdpMessageViewHolder {
        @BindView(R.id.snmpTrapMessageSource)
        TextView snmpTrapSource;
        @BindView(R.id.snmpTrapMessageAgent)
        TextView snmpTrapAgent;
        @BindView(R.id.snmpTrapMessageEnterprise)
        TextView snmpTrapEnterprise;
        @BindView(R.id.snmpTrapMessageBindings)
        TextView snmpTrapBindings;
        @BindView(R.id.snmpTrapMessageGenTrap)
        TextView snmpTrapGenTrap;
        @BindView(R.id.snmpTrapMessageSpecTrap)
        TextView snmpTrapSpecTrap;
        @BindView(R.id.snmpTrapMessageTimeticks)
        TextView snmpTrapTimeticks;
        @BindView(R.id.snmpTrapMessageVersion)
        TextView snmpTrapVersion;

        public TrapMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
