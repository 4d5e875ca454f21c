/*
 * Keeps its own copy of the channel list and the selected channel id, both replaced together by
 * submit, which redraws every row. setSelected and refreshSource redraw only the rows they touch,
 * found by a linear search on channel id. Each bind asks the SourceNumbers callback for the row's
 * line number and hands a click to the Listener with that row's channel object.
 */
package xyz.vellatia.tveasy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The active group's channels. A row shows the name and the line that plays or would play; the
 * selected channel's row is marked, and a click or the remote's OK key on a row picks its channel.
 */
final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {
  interface Listener {
    void onChannelPicked(Models.Channel channel);
  }

  interface SourceNumbers {
    int sourceNumber(Models.Channel channel);
  }

  private final Listener listener;
  private final SourceNumbers sourceNumbers;
  private final List<Models.Channel> channels = new ArrayList<>();
  /**
   * -1 stands for no selection until submit or setSelected sets a real id.
   */
  private long selectedId = -1L;

  ChannelAdapter(Listener listener, SourceNumbers sourceNumbers) {
    this.listener = listener;
    this.sourceNumbers = sourceNumbers;
  }

  void submit(List<Models.Channel> items, long selectedId) {
    channels.clear();
    channels.addAll(items);
    this.selectedId = selectedId;
    notifyDataSetChanged();
  }

  /**
   * Redraws the old row to clear its mark and the new row to set it. For example, with the old
   * selection at index 2 and the new one at index 5, rows 2 and 5 are rebound. The current !=
   * previous check keeps a repeated id from notifying one row twice, and an id not in the list
   * marks no row.
   */
  void setSelected(long channelId) {
    int previous = indexOf(selectedId);
    selectedId = channelId;
    if (previous >= 0) notifyItemChanged(previous);
    int current = indexOf(channelId);
    if (current >= 0 && current != previous) notifyItemChanged(current);
  }

  /**
   * Rebinding the row makes onBindViewHolder ask sourceNumbers again, so the shown line follows a
   * source change; a channel outside the active group is ignored.
   */
  void refreshSource(long channelId) {
    int index = indexOf(channelId);
    if (index >= 0) notifyItemChanged(index);
  }

  /**
   * Returns the first match, or -1 when the id is absent.
   */
  private int indexOf(long channelId) {
    for (int index = 0; index < channels.size(); index++) {
      if (channels.get(index).id == channelId) return index;
    }
    return -1;
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false));
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    Models.Channel channel = channels.get(position);
    holder.name.setText(channel.name);
    // The number is fetched on every bind rather than stored, so it is only as current as the last
    // rebind.
    holder.source.setText("线路 " + sourceNumbers.sourceNumber(channel));
    holder.itemView.setBackgroundResource(channel.id == selectedId ? R.drawable.group_selected : R.drawable.group_normal);
    // Set on every bind because a recycled holder would otherwise still pick its previous channel.
    holder.itemView.setOnClickListener(view -> listener.onChannelPicked(channel));
  }

  @Override
  public int getItemCount() {
    return channels.size();
  }

  static final class Holder extends RecyclerView.ViewHolder {
    final TextView name;
    final TextView source;

    Holder(View itemView) {
      super(itemView);
      name = itemView.findViewById(R.id.channel_name);
      source = itemView.findViewById(R.id.channel_source);
    }
  }
}
