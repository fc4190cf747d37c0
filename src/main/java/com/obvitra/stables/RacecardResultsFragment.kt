/*
 * Shows the runners of one race as a divided vertical list, in result order. newInstance stores
 * the racecard and race as serializable arguments, and onAttach reads them back into fields.
 * onCreateView then filters and sorts the runners and hands them to RacecardResultsListAdapter, so
 * the arguments must be in place before the view is built.
 */
package com.obvitra.stables

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.racecards.data.models.Race
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.components.RacecardResultsListAdapter

class RacecardResultsFragment : Fragment() {

    /**
     * Each field stays null when its argument is missing. A null racecard gives an empty list.
     */
    private var racecard: Racecard? = null
    private var race: Race? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val bundle = arguments
        if (bundle != null) {
            if (bundle.get("racecard") != null) {
                racecard = bundle.get("racecard") as Racecard?
            }
            if (bundle.get("race") != null) {
                race = bundle.get("race") as Race?
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_race_results, container, false)
        // Keeps the runners whose race_number equals the race's; a null race matches only runners
        // with a null race_number. Scored runners sort by finish, with scratched ones last at
        // Int.MAX_VALUE, and unscored runners sort by program number. For example, finishes 2 and
        // 1 plus a scratched runner come out as 1, 2, scratched.
        val runnersViewList = racecard?.runners?.filter { it.race_number == race?.race_number }
            ?.sortedBy { if (it.hasCalculatedScore()) { if(it.scratched) { Int.MAX_VALUE
                } else it.finish
            } else it.getProgramNumberAsInt() }
        val runnersList = ArrayList<Runner>(runnersViewList ?: listOf())
        val infoAdapter = RacecardResultsListAdapter(context, runnersList, null)
        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.runners_list)?.apply {
            setLayoutManager(layoutManager)
            adapter = infoAdapter
        }
        view.findViewById<RecyclerView>(R.id.runners_list)?.addItemDecoration(DividerItemDecoration(context, layoutManager.orientation))
        return view
    }

    companion object {
        fun newInstance(racecard: Racecard?, race: Race?): RacecardResultsFragment {
            val instance = RacecardResultsFragment()
            val bundle = Bundle()
            bundle.putSerializable("racecard", racecard)
            bundle.putSerializable("race", race)
            instance.setArguments(bundle)
            return instance
        }
    }
}
