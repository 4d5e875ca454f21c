/*
 * Works like the channel list: submit replaces the groups and the selected id and redraws
 * everything. Here setSelected redraws every row, because the previously selected row is not
 * looked up. Each row's view is itself the TextView.
 */
package xyz.vellatia.tveasy;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The channel groups; the active group's row is marked, and a click or OK picks a group. */
final class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.Holder> {
  interface Listener {
    void onGroupPicked(Models.Group group);
  }

  private final Listener listener;
  private final List<Models.Group> groups = new ArrayList<>();
  private long selectedId = -1L;

  GroupAdapter(Listener listener) {
    this.listener = listener;
  }

  void submit(List<Models.Group> items, long selectedId) {
    groups.clear();
    groups.addAll(items);
    this.selectedId = selectedId;
    notifyDataSetChanged();
  }

  void setSelected(long groupId) {
    selectedId = groupId;
    // Rebinds all rows, so both the old mark and the new one are redrawn whatever their positions.
    notifyItemRangeChanged(0, groups.size());
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The cast requires item_group's root view to be a TextView; any other root throws
    // ClassCastException here.
    return new Holder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false));
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    Models.Group group = groups.get(position);
    holder.name.setText(group.name);
    holder.name.setBackgroundResource(group.id == selectedId ? R.drawable.group_selected : R.drawable.group_normal);
    // Rebound each time so a recycled row picks its current group.
    holder.name.setOnClickListener(view -> listener.onGroupPicked(group));
  }

  @Override
  public int getItemCount() {
    return groups.size();
  }

  static final class Holder extends RecyclerView.ViewHolder {
    final TextView name;

    Holder(TextView itemView) {
      super(itemView);
      name = itemView;
    }
  }
}
