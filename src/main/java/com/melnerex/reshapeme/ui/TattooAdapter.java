/*
 * Binds each asset name to an image item. The file under the tattoos asset folder is decoded when
 * the item is bound, and a tap hands that bitmap to the activity's addSticker.
 */
package com.melnerex.reshapeme.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.activity.TattooActivity;

import java.io.IOException;
import java.io.InputStream;

/** The tattoo list: each item shows assets/tattoos/&lt;name&gt; and a tap adds it as a sticker. */
public class TattooAdapter extends RecyclerView.Adapter<TattooAdapter.Holder> {
    private final TattooActivity activity;
    private final String[] names;

    public TattooAdapter(TattooActivity activity, String[] names) {
        this.activity = activity;
        this.names = names;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout's root must be an ImageView, since the inflated view is cast to one.
        return new Holder((ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tattoo, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Bitmap bitmap;
        // Decoding runs on every bind, so a recycled item decodes its asset again.
        try (InputStream in = activity.getAssets().open("tattoos/" + names[position])) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A missing asset leaves the item blank, and a tap then passes null to addSticker;
            // decodeStream can also give null for unreadable data.
            bitmap = null;
        }
        holder.image.setImageBitmap(bitmap);
        final Bitmap tattoo = bitmap;
        holder.image.setOnClickListener(v -> activity.addSticker(tattoo));
    }

    @Override
    public int getItemCount() {
        return names.length;
    }
}
