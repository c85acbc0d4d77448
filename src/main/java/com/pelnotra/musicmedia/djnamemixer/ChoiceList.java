/*
 * Shared adapter behind the list screens: a subclass passes the row labels and the label to tick,
 * then calls show, which replaces the activity's layout, wires the header's back to finish and
 * attaches itself to the list. Each bound row reports its position to the subclass's onChoose,
 * which decides what the choice means and whether the screen closes.
 */
package com.pelnotra.musicmedia.djnamemixer;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fonts.FontHelper;

/**
 * The list of the delay and echo value screens: a header with back and a heading, then one row a
 * name, with the tick on the current one. A tap hands the row's position to onChoose.
 */
abstract class ChoiceList extends RecyclerView.Adapter<ChoiceList.Holder> {
    private final String[] names;
    /**
     * Compared with each label by equals, so a null current ticks no row and a label present twice
     * ticks both.
     */
    private final String current;

    ChoiceList(String[] names, String current) {
        this.names = names;
        this.current = current;
    }

    abstract void onChoose(int position);

    /**
     * heading is a string resource id, passed to setText(int); setContentView must run first
     * because the lookups below search the new layout.
     */
    void show(final AppCompatActivity activity, int heading) {
        activity.setContentView(R.layout.activity_list);
        TextView headingText = (TextView) activity.findViewById(R.id.heading);
        headingText.setText(heading);
        headingText.setTypeface(FontHelper.getTypeface(activity));
        activity.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listRV);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(this);
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.name_recycle_items, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        holder.nameText.setText(names[position]);
        // GONE rather than INVISIBLE, so unticked rows keep no space for the tick.
        holder.tickedImage.setVisibility(names[position].equals(current) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is passed on; names is final and never
                // changed here, so it stays valid.
                onChoose(position);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView tickedImage;

        Holder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.pretv);
            // The font is applied once per created holder, not on every bind.
            nameText.setTypeface(FontHelper.getTypeface(itemView.getContext()));
            tickedImage = (ImageView) itemView.findViewById(R.id.ticked);
        }
    }
}
