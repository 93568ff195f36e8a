/*
 * Shows a settings screen as a fragment hosted by MainActivity, offering app sharing, a contact
 * email, the privacy page, the app version and a logout. onCreateView captures the host activity
 * and opens the "profile" preferences, and both logout and the logout button's visibility depend
 * on them, so it has to run before any click handler fires. Logout wipes that profile and restarts
 * MainActivity.
 */
package pt.galmelia.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivitySettings extends Fragment
{

    /**
     * Profile store shared with the rest of the app; its "nome" key decides whether a user counts
     * as registered here.
     */
    public SharedPreferences prefs;
    public MainActivity activity;

    /**
     * Clears every key in the profile, not only login data; apply() updates the in-memory
     * preferences at once, so the MainActivity started below already sees an empty profile. The
     * host is finished first and a fresh MainActivity takes its place.
     */
    public void logout(View view)
    {
        // Remover preferencias
        SharedPreferences.Editor prefsedit = prefs.edit();
        prefsedit.clear();
        prefsedit.apply();

        ActivityCompat.finishAfterTransition(activity);
        startActivity(new Intent(getContext(), MainActivity.class));
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_settings, container, false);

        FragmentActivity f = getActivity();

        if (f instanceof MainActivity)
        {
            activity = (MainActivity) f;
        }

        // Same store that logout clears and that the logout button check below reads.
        prefs = activity.getSharedPreferences("profile", Context.MODE_PRIVATE);

        Button share = view.findViewById(R.id.share);
        Button email = view.findViewById(R.id.email);
        Button politica = view.findViewById(R.id.politica);
        Button loggoff = view.findViewById(R.id.loggoff);
        TextView version = view.findViewById(R.id.version);

        try
        {
            // Flags 0 asks only for basic package data; versionName fills the placeholder in the
            // version string, and "N/D" takes its place when the lookup fails.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version.setText(String.format(getString(R.string.version), pInfo.versionName));

        } catch (PackageManager.NameNotFoundException ex)
        {
            version.setText(String.format(getString(R.string.version), "N/D"));
        }

        share.setOnClickListener(view1 -> shareApp());

        email.setOnClickListener(view12 -> sendEmail());

        // Opens the privacy page in whatever app handles the URL built from the shared base
        // address.
        politica.setOnClickListener(view13 ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.baseUrl + "politica.html"))));

        loggoff.setOnClickListener(this::logout);

        // Ocultar botao loggoff se o utilizador nao tiver perfil registado
        String nome = prefs.getString("nome", null);

        if (nome == null)
        {
            loggoff.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Wraps a mailto view intent in a chooser titled with the contact string; if no activity can
     * take it, a short toast is shown instead and the error is logged.
     */
    public void sendEmail()
    {
        Uri data = Uri.parse("mailto:info@company.example");
        Intent emailIntent = new Intent(Intent.ACTION_VIEW, data);

        try
        {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.contact)));

        } catch (ActivityNotFoundException ex)
        {
            Toast.makeText(getContext(), getString(R.string.cannotopenemailapp), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            Log.d("fodase", "Erro: " + ex.toString());
        }
    }

    /**
     * Sends plain text whose subject is the app name and whose body is the share message, a
     * newline, then the base address. Any exception while building or launching is only logged, so
     * the user gets no feedback.
     */
    public void shareApp()
    {
        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            String shareMessage = getString(R.string.sharetext) + "\n";

            shareMessage += MainActivity.baseUrl;

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));

        } catch(Exception e)
        {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }
}
