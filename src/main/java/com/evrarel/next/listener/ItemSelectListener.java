package com.evrarel.next.listener;

public interface ItemSelectListener {
    /**
     * @param position the chosen position, or -1 when nothing was chosen
     */
    void onItemSelected(int position);
}
