/*
 * Shows a screen where the user either scans a QR code or asks OCLViewModel to generate one, then
 * returns the serialized result to whoever launched the library. Scanning starts with a camera
 * permission check, then QrScanActivity. Its result is validated here and passed to the view model
 * as a URL. The view model's state flow is collected for as long as the view exists, and each
 * state toggles view visibility or draws the receipt bitmap. The finish button serializes
 * getOCLQrResult with Gson and hands it back according to OCLLib.libMode.
 */
package com.prirorel.ocl.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.Gson
import com.prirorel.ocl.OCLLib
import com.prirorel.ocl.R
import com.prirorel.ocl.databinding.FragmentQrLaunchBinding
import com.prirorel.ocl.model.CampaignFound
import com.prirorel.ocl.model.Error
import com.prirorel.ocl.model.Loading
import com.prirorel.ocl.model.OCLLibMode
import com.prirorel.ocl.model.Success
import com.prirorel.ocl.qr.QrGenerator
import com.prirorel.ocl.scan.QrScanActivity
import com.prirorel.ocl.utils.OCLUtils.getOCLIdFromString
import com.prirorel.ocl.utils.OCLUtils.isOCLIdValid
import kotlinx.coroutines.launch

internal class OCLFragment : Fragment() {

    private var _binding: FragmentQrLaunchBinding? = null
    /**
     * The getter throws a NullPointerException if read while _binding is null, which is the case
     * before onCreateView assigns it.
     */
    private val binding get() = _binding!!

    private val oclViewModel: OCLViewModel by viewModels()

    /**
     * Both launchers are registered as property initializers because the Activity Result API
     * requires registration before the fragment is created.
     */
    private val qrScanIntentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val oclUrl =
                result.data?.extras?.getString("result-data")
            // A missing extra, an id that can't be extracted, or an id that fails isOCLIdValid all
            // lead to the invalid_qr toast. When the checks pass, the whole scanned string is
            // passed on, not just the id.
            val oclId = oclUrl?.getOCLIdFromString()
            if (oclUrl != null && oclId != null && oclId.isOCLIdValid()) {
                oclViewModel.generateQrFromOCLUrl(oclUrl)
            } else {
                Toast.makeText(requireContext(), getString(R.string.invalid_qr), Toast.LENGTH_SHORT)
                    .show()
            }
        }

    /**
     * When permission is granted, the scanner opens right away, so the user doesn't have to tap
     * the scan button a second time.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                // Permission is granted
                startQrScanner()
            } else {
                // Permission is denied
                Toast.makeText(
                    requireContext(),
                    R.string.camera_permission_toast,
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentQrLaunchBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnScan.setOnClickListener {
            // If camera permission is already held, the scanner opens directly. Otherwise the flow
            // continues in requestPermissionLauncher's callback.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.CAMERA
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                startQrScanner()
            } else {
                requestPermissionLauncher.launch(android.Manifest.permission.CAMERA)
            }

        }

        binding.btnGenerate.setOnClickListener {
           oclViewModel.generateQr()
        }

        binding.btnFinish.setOnClickListener {
            when (OCLLib.libMode) {
                OCLLibMode.DEPENDENCY_MODE -> {
                    // In this mode, a listener on parentFragmentManager receives the JSON under
                    // SUBMIT_REQUEST_KEY, and the fragment then removes itself.
                    val oclQrResponse =
                        Gson().toJson(
                            oclViewModel.getOCLQrResult()
                        )
                    setFragmentResult(
                        SUBMIT_REQUEST_KEY,
                        bundleOf(BUNDLE_OUTPUT_JSON to oclQrResponse)
                    )
                    parentFragmentManager.commit { remove(this@OCLFragment) }
                }

                OCLLibMode.INTENT_MODE -> {
                    val oclQrResponse =
                        Gson().toJson(
                            oclViewModel.getOCLQrResult()
                        )

                    // The JSON is added to the host activity's own launch intent, which is then
                    // returned as the result data. Every activity call is null-safe, so if no
                    // activity is attached, none of them runs.
                    activity?.intent?.putExtra(
                        BUNDLE_OUTPUT_JSON
                        , oclQrResponse
                    )
                    activity?.setResult(Activity.RESULT_OK, activity?.intent)
                    activity?.finishAndRemoveTask()

                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts whenever the view lifecycle reaches CREATED and is cancelled when
            // the view is destroyed. Each collection cycle reads whatever state the flow currently
            // holds.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                oclViewModel.state.collect { state ->
                    when (state) {
                        is Error -> {
                            // Error only changes the spinner, the message and the finish button.
                            // The scan and generate buttons keep the visibility set by the
                            // previous state.
                            binding.progressCircular.isVisible = false
                            binding.btnFinish.isVisible = true
                            binding.tvMessage.isVisible = true
                            binding.tvMessage.text = state.errorMessage
                            binding.tvMessage.setTextColor(Color.RED)
                        }

                        is Success -> {
                            // Success hides every input control and shows only the receipt image
                            // and the finish button.
                            binding.progressCircular.isVisible = false
                            binding.btnGenerate.isVisible = false
                            binding.btnScan.isVisible = false
                            binding.imgOcl.isVisible = false
                            binding.tvMessage.isVisible = false
                            binding.oclReceipt.isVisible = true
                            binding.btnFinish.isVisible = true

                            // A new QrGenerator is created for each Success emission, and the
                            // receipt is drawn with the application context.
                            val qrGenerator = QrGenerator()
                            val bitmap = qrGenerator.generateOCLQrReceipt(
                                requireContext().applicationContext,
                                state.ocl
                            )
                            binding.oclReceipt.setImageBitmap(bitmap)
                        }

                        is Loading -> {
                            // Loading changes nothing except the spinner, so the buttons from the
                            // previous state stay visible and clickable.
                            binding.progressCircular.isVisible = true
                        }

                        is CampaignFound -> {
                            // CampaignFound reveals the scan and generate actions and puts the
                            // campaign name into the campaign_name_s format string.
                            binding.progressCircular.isVisible = false
                            binding.btnGenerate.isVisible = true
                            binding.btnScan.isVisible = true
                            binding.tvMessage.isVisible = true
                            binding.tvMessage.text =
                                getString(R.string.campaign_name_s, state.campaign.campaignName)
                        }
                    }
                }
            }
        }

    }

    /**
     * Called both from the scan button and from the permission callback. The scanner's result
     * arrives in qrScanIntentLauncher.
     */
    private fun startQrScanner() {
        qrScanIntentLauncher.launch(Intent(requireContext(), QrScanActivity::class.java))
    }


    /**
     * SUBMIT_REQUEST_KEY and BUNDLE_OUTPUT_JSON are the keys the caller reads to get the JSON
     * result back.
     */
    companion object {
        const val SUBMIT_REQUEST_KEY = "submit-request-key"
        const val BUNDLE_OUTPUT_JSON = "output_json"
        const val BUNDLE_INPUT_JSON = "input_json"
    }
}
