/*
 * Binds a list of MobileNumber rows that show the name and the number. A remove click asks DBMgr
 * to delete the entity; when that completes, the adapter drops the row from its list, animates the
 * removal and tells the fragment. updateList swaps in a new list and redraws every row.
 */
package snj.mobilerecharge.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import db.DBMgr;
import db.DBOperation;
import db.entities.MobileNumber;

import java.util.ArrayList;
import java.util.List;

import snj.mobilerecharge.R;
import snj.mobilerecharge.ui.fragments.NumbersFragment;

/**
 * Rows of saved numbers, each with a remove button.
 */
public class NumbersAdapter extends RecyclerView.Adapter<NumbersAdapter.ViewHolder> {
    private final int rowLayout;
    private final Context context;
    private final NumbersFragment fragment;
    /**
     * Empty at first, so no rows show before updateList is called. The list is kept as given, so
     * the removals below also change the caller's list.
     */
    private List<MobileNumber> mobileNumbers = new ArrayList<>();

    public NumbersAdapter(int rowLayout, Context context, NumbersFragment fragment) {
        this.rowLayout = rowLayout;
        this.context = context;
        this.fragment = fragment;
    }

    public void updateList(List<MobileNumber> mobileNumbers) {
        this.mobileNumbers = mobileNumbers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // false because the RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final MobileNumber mobileNumber = mobileNumbers.get(position);
        holder.tvName.setText(mobileNumber.name);
        holder.tvNumber.setText(mobileNumber.number);
        // The listener is set again on every bind because holders are recycled. It captures the
        // entity bound now, not the holder's position.
        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DBMgr.removeMobileNumber(mobileNumber, new DBOperation() {
                    @Override
                    public void complete(Object obj) {
                        // The row is looked up again: others may have gone since it was bound.
                        int index = mobileNumbers.indexOf(mobileNumber);
                        // MobileNumber does not override equals, so indexOf finds only the same
                        // object. After updateList with freshly loaded objects it returns -1, and
                        // no row is removed here.
                        if (index >= 0) {
                            mobileNumbers.remove(index);
                            notifyItemRemoved(index);
                        }
                        // Called even when the row was not found, so the fragment hears of each
                        // completed delete.
                        fragment.removedNumber();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return mobileNumbers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvNumber;
        final View btnRemove;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvNumber = itemView.findViewById(R.id.tvNumber);
            btnRemove = itemView.findViewById(R.id.btnRemove);
        }
    }
}
