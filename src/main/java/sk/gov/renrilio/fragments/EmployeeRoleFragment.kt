/*
 * A dialog shows an employee's district, block, GPU and ward, lets the user pick the missing lower
 * levels and a role from popup menus, and then sends the employee and role to the server.
 * onViewCreated parses the employee from the "employee" argument. setData then matches the
 * district against DropDownUtil's list, walks down the levels and wires the popup for the first
 * level that is still empty. Each popup choice writes into `employee` and wires the popup for the
 * next level. Submit checks every level and the role before createRole posts asynchronously, and
 * on success the dialog closes and the shared listener is notified.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class EmployeeRoleFragment : DialogFragment() {
    companion object{
        /**
         * The listener lives in the companion object, so every instance of this dialog shares it.
         * It must be set through setOnRoleAssignedListener before a successful response arrives,
         * because reading an unset lateinit throws.
         */
        lateinit var onRoleAssigned : OnRoleAssignedListener

        fun setOnRoleAssignedListener(listener: OnRoleAssignedListener) {
            onRoleAssigned = listener
        }
    }


    lateinit var progressBar : ProgressBar
    lateinit var district : TextView
    lateinit var block :TextView
    lateinit var gpu : TextView
    lateinit var ward : TextView
    lateinit var roletv : TextView
    lateinit var submit : Button

    /**
     * This object holds the selection state that submit checks and createRole sends. The selected*
     * fields point to the same objects as its district, block, GPU and ward.
     */
    lateinit var employee: Employee
    lateinit var dropDownUtil: DropDownUtil
    lateinit var selectedDistrict: District
    lateinit var selectedBlock : Block
    lateinit var selectedGPU : GPU
    lateinit var selectedWard : Ward

    /**
     * An empty string means no role has been picked, and submit refuses to continue while it stays
     * empty.
     */
    var selectedRole : String = ""

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_employee_role, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.progressBar)
        district = view.findViewById(R.id.district)
        block = view.findViewById(R.id.block)
        gpu = view.findViewById(R.id.gpu)
        ward = view.findViewById(R.id.ward)
        submit = view.findViewById(R.id.startDataEntry)
        roletv = view.findViewById(R.id.role)

        dropDownUtil = DropDownUtil(activity)

        val gson = Gson()
        // The "employee" argument is expected to be an Employee serialized as JSON by Gson.
        employee = gson.fromJson(arguments?.getString("employee"),
            Employee::class.java)

        // setData must run after dropDownUtil is built, because it looks up the district in
        // dropDownUtil.districts.
        setData(employee)

        // Only the first missing item is reported, in the order district, block, GPU, ward, role.
        // createRole runs only when all five are set.
        submit.setOnClickListener {
            if(employee.district == null) {
                Toast.makeText(activity, "District not selected", Toast.LENGTH_SHORT).show()
            }else if (employee.block == null) {
                Toast.makeText(activity, "Block not selected", Toast.LENGTH_SHORT).show()
            }else if (employee.gpu == null) {
                Toast.makeText(activity, "GPU not selected", Toast.LENGTH_SHORT).show()
            }else if (employee.ward == null) {
                Toast.makeText(activity, "Ward not selected", Toast.LENGTH_SHORT).show()
            }else if(selectedRole.equals("")) {
                Toast.makeText(activity, "Role not selected", Toast.LENGTH_SHORT).show()
            }else {
                createRole()
            }
        }

        configureRolePopup()
    }

    /**
     * The progress bar shown here is hidden again in both callbacks. The request runs on
     * Retrofit's background thread, and the callbacks report back to this fragment.
     */
    fun createRole() {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        try {
            // The body is the current employee, including the block, GPU and ward picked in the
            // popups, paired with the role title.
            val call = apiService.createRole(EmployeeRole(employee, selectedRole))
            call.enqueue(object : Callback<ResponseBody> {
                // Retrofit calls this for any HTTP response, so an error status takes the failure
                // path and the dialog stays open.
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // The dialog may have been closed before the answer came.
                    if (!isAdded) return
                    if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                    progressBar.visibility = View.GONE
                    dismiss()
                    Toast.makeText(activity, "Role has been successfully assigned to employee",Toast.LENGTH_SHORT).show()
                    onRoleAssigned?.onSuccess()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (!isAdded) return
                    Toast.makeText(activity, "Unable to assign role",Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            })
        } catch (e: Exception) {
            // This only catches exceptions thrown while building or enqueuing the call. Network
            // errors arrive in onFailure instead.
            e.printStackTrace()
        }      }

    private fun configureRolePopup() {
        roletv.setOnClickListener {
            val popup = PopupMenu(activity, it)
            // Both items share group, id and order, so only their titles tell them apart, and the
            // click listener reads the title. For example, picking ROLE_DATA_ENTRY sets
            // selectedRole to "ROLE_DATA_ENTRY".
            popup.menu.add(1, 1, 1, "ROLE_FIELD_OFFICER")
            popup.menu.add(1, 1, 1, "ROLE_DATA_ENTRY")
            popup.show()
            popup.setOnMenuItemClickListener {
                roletv.text = it.title
                selectedRole = "${it.title}"
                true
            }
        }
    }

    /**
     * The levels are walked from top to bottom: each level that is already set gets its name
     * shown, and the first null level gets its popup wired. Lower levels become tappable only
     * after the user picks their parent. For example, an employee with a district and block but no
     * GPU shows both names, the GPU popup lists selectedBlock.gpus, and the ward popup appears
     * only after a GPU is picked.
     */
    private fun setData(employee: Employee) {
        if(employee.district != null) {
            configureSelectedDistrict(employee.district!!)
            district.text = employee.district!!.name
            if(employee.block != null) {
                setSelectedBlock(employee.block!!.id, selectedDistrict.blocks)
                block.text = employee.block!!.name
                if(employee.gpu != null) {
                    setSelectedGpu(employee.gpu!!.id, selectedBlock.gpus)
                    gpu.text = employee.gpu!!.name
                    if(employee.ward != null) {
                        ward.text = employee.ward!!.name
                    }else {
                        configureWardPopup(selectedGPU.wards)
                    }
                }else {
                    configureGpuPopup(selectedBlock.gpus)
                }
            }else {
                configureBlockPopup(selectedDistrict.blocks)
            }
        }
    }

    /**
     * The parsed district is replaced by the matching instance from dropDownUtil.districts,
     * compared by id, so the block list comes from that source and not from the JSON. The loop
     * stops at the first match.
     */
    private fun configureSelectedDistrict(query: District) {
        for(district in dropDownUtil.districts) {
            if(district.id == query.id) {
                selectedDistrict = district
                employee.district = selectedDistrict
                return
            }
        }
    }

    /**
     * The block list is captured when the listener is set. Each menu item id is a block id, so the
     * chosen block can be found again.
     */
    private fun configureBlockPopup(blocks: ArrayList<Block>?) {
        block.setOnClickListener {
            val popup = PopupMenu(activity, it)
            if (blocks != null) {
                for(block in blocks) {
                    popup.menu.add(1, block.id, 1, block.name)
                }
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                setSelectedBlock(it.itemId, blocks)
                block.text = it.title
                // The GPU and ward picked under another block are dropped.
                employee.gpu = null
                employee.ward = null
                gpu.text = ""
                ward.text = ""
                // This replaces any earlier click listener on the GPU view, so its popup now lists
                // only the new block's GPUs.
                configureGpuPopup(selectedBlock.gpus)
                true
            }
        }
    }

    /**
     * This is a linear search by id. If nothing matches, employee.block and selectedBlock keep
     * their previous values.
     */
    private fun setSelectedBlock(blockId: Int, blocks: ArrayList<Block>?) {
        if (blocks != null) {
            for(block in blocks) {
                if(blockId  == block.id) {
                    employee.block = block
                    selectedBlock = block
                    return
                }
            }
        }
    }

    /**
     * This follows the same pattern as the block popup, one level down, with GPU ids as menu item
     * ids.
     */
    private fun configureGpuPopup(gpus: ArrayList<GPU>?) {
        gpu.setOnClickListener {
            val popup = PopupMenu(activity, it)
            if (gpus != null) {
                for(gpu in gpus) {
                    popup.menu.add(1, gpu.id, 1, gpu.name)
                }
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                setSelectedGpu(it.itemId, gpus)
                gpu.text = it.title
                // The ward picked under another GPU is dropped.
                employee.ward = null
                ward.text = ""
                configureWardPopup(selectedGPU.wards)
                true
            }
        }
    }

    /**
     * If the id is not found, employee.gpu and selectedGPU are left unchanged.
     */
    private fun setSelectedGpu(gpuId: Int, gpus: ArrayList<GPU>?) {
        if (gpus != null) {
            for(gpuLocal in gpus) {
                if(gpuId == gpuLocal.id) {
                    employee.gpu = gpuLocal
                    selectedGPU = gpuLocal
                    return
                }
            }
        }
    }

    /**
     * Ward is the last level, so a choice here wires no further popup.
     */
    private fun configureWardPopup(wards: ArrayList<Ward>?) {
        ward.setOnClickListener {
            val popup = PopupMenu(activity, it)
            if (wards != null) {
                for(ward in wards) {
                    popup.menu.add(1, ward.id, 1, ward.name)
                }
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                setSelectedWard(it.itemId, wards)
                ward.text = it.title
                true
            }
        }
    }

    /**
     * Submit checks only employee.ward, not selectedWard.
     */
    private fun setSelectedWard(wardId: Int, wards: ArrayList<Ward>?) {
        if (wards != null) {
            for(wardlocal in wards) {
                if(wardId == wardlocal.id) {
                    employee.ward = wardlocal
                    selectedWard = wardlocal
                    return
                }
            }
        }
    }

    /**
     * This pairs the employee with the role string and is passed to ApiService.createRole as the
     * request body.
     */
    data class EmployeeRole (
        var employee : Employee,
        var role : String
    )

    /**
     * onSuccess is called only after a successful HTTP status, once the dialog has been dismissed.
     */
    interface OnRoleAssignedListener {
        fun onSuccess()
    }

}
