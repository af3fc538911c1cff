/*
 * List adapter that shows each tracked device with its name, address, a status icon, and a status
 * line built from its status, speed and time since its last fix. It keeps the caller's list, which
 * getView reads and filter rewrites in place. It also keeps a private copy taken at construction,
 * which filter searches. getView recycles rows through a ViewHolder stored in each row's tag.
 */
package com.cydetia.system;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetia.system.Model.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DeviceListViewAdapter extends BaseAdapter {


    Context context;
    LayoutInflater inflater;
    List<Device> modelList;
    /**
     * Snapshot of the devices at construction; filter searches this copy, so devices added to the
     * caller's list afterwards are never found.
     */
    ArrayList<Device> myDeviceList;

    public DeviceListViewAdapter(Context context, List<Device> modelList) {
        this.context = context;
        this.modelList = modelList;
        myDeviceList = new ArrayList<Device>();
        this.myDeviceList.addAll(modelList);
        inflater = LayoutInflater.from(this.context);

    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf relies on Device equality, so with equal entries the id is the first matching
        // position, not necessarily position itself.
        return modelList.indexOf(getItem(position));
    }



    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; otherwise its holder is
        // taken from the tag instead of repeating findViewById.
        if(view==null){
            view = inflater.inflate(R.layout.list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        final Device modelObj = (Device) getItem(position);

        // 1.852 is the number of kilometres in one nautical mile, so speed is treated as knots: 10
        // becomes 18.52 km/h.
        double velocidade = 1.852 * modelObj.getSpeed();

        String viewText = "";

        Date currentTime = new Date();
        Date fixtime = modelObj.getFixTime();

        long difference, diffSeconds, diffMinutes, diffHours, diffDays;

        // Throws NullPointerException when the device has no fix time.
        difference = currentTime.getTime() - fixtime.getTime();

        // Splits the age into days, hours, minutes and seconds by peeling off each unit. For
        // 90061000 ms: 1 day leaves 3661000, 1 hr leaves 61000, and 1 min leaves 1000, giving 1
        // sec.
        diffDays = (int) (difference / (24*60*60*1000));
        difference = difference - (diffDays * (24*60*60*1000));

        diffHours = (int) (difference / (60*60*1000));
        difference = difference - (diffHours * (60*60*1000));

        diffMinutes = (int) (difference / (60*1000));
        difference = difference - (diffMinutes * (60*1000));

        diffSeconds = (int) (difference/(1000)) % 60;



        String day = Long.toString(diffDays);
        String hour = Long.toString(diffHours);
        String mins = Long.toString(diffMinutes);
        String sec = Long.toString(diffSeconds);

        String dif = "";

        // Zero leading units are dropped: 3661000 ms gives "1hr 1min 1sec " and 61000 ms gives
        // "1min 1sec "; with any whole day, all four parts show.
        if (diffDays == 0 && diffHours != 0) {
            dif = hour+"hr "+mins+"min "+sec+"sec ";
        } else if (diffDays == 0 && diffHours == 0) {
            dif = mins+"min "+sec+"sec ";
        } else {
            dif = day+"days "+hour+"hr "+mins+"min "+sec+"sec ";
        }


            // The first match wins. diffMinutes is only the remainder after whole days and hours.
            // So an online device at 3 km/h or more shows Moving only while its fix is under a minute old.
            if (Objects.equals(modelObj.getStatus(), "online")&&velocidade<3 ) {
                viewText = "Static "+dif;
            } else if (Objects.equals(modelObj.getStatus(), "online")&&(diffDays>0 || diffHours>0 || diffMinutes>=1)) {
                viewText = "Static "+dif;
            } else if (Objects.equals(modelObj.getStatus(), "online")&&diffMinutes<1) {
                viewText = "Moving "+String.format("%.1f", velocidade)+" km/h";
            } else if (Objects.equals(modelObj.getStatus(), "unknown")) {
                viewText = "Unknown "+dif;
            } else {
                viewText = "Offline "+dif;
            }


        holder.name.setText(modelObj.getName());
        holder.address.setText(modelObj.getAddress());
        holder.status.setImageResource(modelObj.getImageId());
        holder.viewStatus.setText(viewText);
        return view;
    }

    private class ViewHolder {

        TextView name;
        ImageView status;
        TextView address;
        TextView viewStatus;


        public ViewHolder(View view) {
            name = view.findViewById(R.id.textDeviceName);
            status = view.findViewById(R.id.statusImage);
            address = view.findViewById(R.id.viewAddress);
            viewStatus = view.findViewById(R.id.viewStatus);

        }
    }

    // Filters the list by device name
    public void filter(String charText) {
        // Matching is a case-insensitive substring test in the default locale, and an empty query
        // restores the full snapshot. The caller's list is cleared and refilled in place, then the
        // view refreshes.
        charText = charText.toLowerCase(Locale.getDefault());
        modelList.clear();
        if (charText.length() == 0) {
            modelList.addAll(myDeviceList);
        }
        else
        {
            for (Device dv : myDeviceList)
            {
                if (dv.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    modelList.add(dv);
                }
            }
        }
        notifyDataSetChanged();
    }

}
