package com.caltania.cmod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.caltania.cmod.container.Container;
import com.caltania.cmod.container.ContainerManager;
import com.caltania.cmod.contents.ContentProfile;
import com.caltania.cmod.contents.ContentsManager;
import com.caltania.cmod.core.WineInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Adds a container (no container id) or edits one: its name, screen size and Wine version.
 */
public class ContainerDetailFragment extends Fragment {
    private static final String CONTAINER_ID = "container_id";

    public ContainerDetailFragment() {
    }

    public ContainerDetailFragment(int containerId) {
        Bundle arguments = new Bundle();
        arguments.putInt(CONTAINER_ID, containerId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.container_detail_fragment, container, false);
        EditText nameView = view.findViewById(R.id.ETName);
        EditText screenSizeView = view.findViewById(R.id.ETScreenSize);
        Spinner wineVersionView = view.findViewById(R.id.SWineVersion);

        ContainerManager manager = new ContainerManager(requireContext());
        ContentsManager contentsManager = new ContentsManager(requireContext());
        contentsManager.syncContents();
        ArrayList<String> wineVersions = new ArrayList<>();
        wineVersions.add(WineInfo.MAIN_WINE_VERSION.identifier());
        for (ContentProfile profile : contentsManager.getProfiles()) {
            if ("Wine".equals(profile.type)) wineVersions.add(ContentsManager.getEntryName(profile));
        }

        final Container edited = manager.getContainerById(getArguments() != null ? getArguments().getInt(CONTAINER_ID) : 0);
        if (edited != null) {
            nameView.setText(edited.getName());
            screenSizeView.setText(edited.getScreenSize());
            if (!wineVersions.contains(edited.getWineVersion())) wineVersions.add(edited.getWineVersion());
        } else {
            screenSizeView.setText("1280x720");
        }
        wineVersionView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, wineVersions));
        if (edited != null) wineVersionView.setSelection(wineVersions.indexOf(edited.getWineVersion()));

        view.findViewById(R.id.BTConfirm).setOnClickListener((v) -> {
            String name = nameView.getText().toString().trim();
            String screenSize = screenSizeView.getText().toString().trim();
            String wineVersion = (String) wineVersionView.getSelectedItem();
            if (edited != null) {
                edited.setName(name);
                edited.setScreenSize(screenSize);
                edited.setWineVersion(wineVersion);
                edited.saveData();
                getParentFragmentManager().popBackStack();
                return;
            }
            try {
                JSONObject data = new JSONObject();
                data.put("name", name);
                data.put("screenSize", screenSize);
                data.put("wineVersion", wineVersion);
                data.put("drives", Container.DEFAULT_DRIVES);
                manager.createContainerAsync(data, contentsManager, (created) -> {
                    if (isAdded()) getParentFragmentManager().popBackStack();
                });
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return view;
    }
}
