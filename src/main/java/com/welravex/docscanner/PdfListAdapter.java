/*
 * Shows a list of documents as rows with a name and a radio button, and keeps track of which ones
 * the user has picked. Each click updates the document's own selected flag and the selectedFiles
 * list together. It then asks for a partial rebind keyed by payloadKey, so only the radio button
 * is refreshed. The shown list is replaced through setFiles, and callers read the picks through
 * getSelectedFiles.
 */
package com.welravex.docscanner;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PdfListAdapter extends RecyclerView.Adapter<PdfListAdapter.PdfViewHolder> {

    private FragmentActivity activity;
    /**
     * Rows in display order; starts empty, so getItemCount returns 0 until setFiles is called.
     */
    private ArrayList<DocumentInfo> pdfFiles;
    /**
     * Documents picked so far, in click order; the click handler keeps it in step with each
     * document's selected flag.
     */
    private ArrayList<DocumentInfo> selectedFiles;
    /**
     * When this is true, choosing one document clears the one selected before it, so at most one
     * stays selected. When false, any number can be selected.
     */
    private Boolean singleSelect = true;

    /**
     * Marker sent with notifyItemChanged and matched in bindPayload to tell a radio-only refresh
     * from a full rebind.
     */
    public final String payloadKey = "payloadselpdf";

    public PdfListAdapter(FragmentActivity activity){
        this.activity = activity;
        pdfFiles = new ArrayList<DocumentInfo>();
        selectedFiles = new ArrayList<DocumentInfo>();
    }

    @Override
    public int getItemCount() {
        return pdfFiles.size();
    }

    @Override
    public PdfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PdfViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public void onBindViewHolder(PdfViewHolder holder, int position, List<Object> payloads) {
        bindPayload(holder, position, payloads);
    }

    public PdfViewHolder createItemHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_pdf, parent, false);
        return new PdfViewHolder(v);
    }

    /**
     * With no payload this does a full bind. Otherwise only the first payload is checked, and when
     * it equals payloadKey just the radio state is reset from the document, leaving the title as
     * it was.
     */
    public void bindPayload(PdfViewHolder holder, int position, List<Object> payloads) {
        if(payloads.isEmpty()){
            bindItem(holder, position);
        }else {
            DocumentInfo doc = pdfFiles.get(position);
            String payload = payloads.get(0).toString();
            if(TextUtils.equals(payload, payloadKey)) {
                holder.selectRadio.setChecked(doc.isSelected());
            }
        }
    }

    public void bindItem(PdfViewHolder holder, int position){
        // The listener reads the holder's position at click time rather than the bound position,
        // since the same holder may be rebound to another row before the click.
        final PdfViewHolder viewHolder = holder;
        DocumentInfo doc = pdfFiles.get(position);
        holder.titleView.setText(DocScannerUtil.getFileNameWithoutExtension(doc.getName()));
        holder.selectRadio.setChecked(doc.isSelected());
        holder.selectRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentInfo doc = pdfFiles.get(viewHolder.getAdapterPosition());
                if(!doc.isSelected()){
                    if(singleSelect){
                        // In single mode the list holds at most one document, so the earlier pick
                        // is unflagged and dropped before this one is added.
                        if(selectedFiles.size() == 1){
                            DocumentInfo previous = selectedFiles.get(0);
                            previous.setSelected(false);
                            selectedFiles.clear();
                            notifyItemChanged(previous.getPageCount(),payloadKey);
                        }
                        selectedFiles.add(doc);
                        doc.setSelected(true);
                    }else{
                        selectedFiles.add(doc);
                        doc.setSelected(true);
                    }
                }else{
                    // Clearing the whole list is enough in single mode, since its only entry is
                    // this document.
                    if(singleSelect){
                        doc.setSelected(false);
                        selectedFiles.clear();
                    }else{
                        selectedFiles.remove(doc);
                        doc.setSelected(false);
                    }
                }
                // Passing payloadKey sends the rebind through bindPayload, so only the radio
                // button is touched.
                notifyItemChanged(doc.getPageCount(),payloadKey);
            }
        });
    }

    public void setFiles(ArrayList<DocumentInfo> files){
        // Keeps the caller's list object itself, so later edits the caller makes to it show up
        // after the next notify.
        this.pdfFiles = files;
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(PdfViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public ArrayList<DocumentInfo> getSelectedFiles(){
        // Returns the live list, so picks made by later clicks show through it.
        return selectedFiles;
    }

    public static class PdfViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        RadioButton selectRadio;

        public PdfViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.tv_pdfname);
            selectRadio = v.findViewById(R.id.rb_selfile);
        }
    }

}
