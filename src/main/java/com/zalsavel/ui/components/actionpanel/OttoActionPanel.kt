/*
 * Bottom sheet that receives its options through the argument Bundle, so they survive recreation,
 * and lists them in a RecyclerView with one row per option.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet listing [OttoActionPanelOption]s; a click runs the option's listener and closes
 * the panel.
 */
class OttoActionPanel : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing list gives an empty panel. requireArguments still throws if the fragment was
        // created without newInstance.
        val options = requireArguments().getParcelableArrayList<OttoActionPanelOption>(ARG_OPTIONS).orEmpty()
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = OttoActionPanelOptionAdapter(context, options, object : OttoActionPanelOptionAdapter.OnItemClicked {
                // This panel's own part of a click is to dismiss itself.
                override fun onItemClick(option: OttoActionPanelOption, position: Int) = dismiss()
            })
        }
    }

    companion object {
        private const val ARG_OPTIONS = "OttoActionPanel:options"

        fun newInstance(options: List<OttoActionPanelOption>) = OttoActionPanel().apply {
            // Copied into an ArrayList because putParcelableArrayList takes only that type.
            arguments = Bundle().apply { putParcelableArrayList(ARG_OPTIONS, ArrayList(options)) }
        }
    }
}
