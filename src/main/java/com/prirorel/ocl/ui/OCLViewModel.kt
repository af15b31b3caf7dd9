/*
 * Holds the state of a screen that turns an input JSON string into an anonymized OCL with its QR
 * URL. At construction it parses "input_json" from the saved state into an OCLQrBuilder, then
 * looks up the campaign, its vertical and the user-defined data rules in a coroutine, publishing
 * Loading, then Error or CampaignFound through one StateFlow. generateQr or generateQrFromOCLUrl
 * can run only after CampaignFound, and each publishes Success with anonymized time and location.
 * getOCLQrResult reduces whatever state is current to an OCLQrResponse.
 */
package com.prirorel.ocl.ui

import android.location.Location
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.prirorel.ocl.OCLLib
import com.prirorel.ocl.UserDefinedDataHelper
import com.prirorel.ocl.UserDefinedDataValidator
import com.prirorel.ocl.anonymization.AnonymizerContext
import com.prirorel.ocl.anonymization.Precision
import com.prirorel.ocl.formatter.OCLFormatterImpl
import com.prirorel.ocl.model.Campaign
import com.prirorel.ocl.model.CampaignFound
import com.prirorel.ocl.model.Error
import com.prirorel.ocl.model.Loading
import com.prirorel.ocl.model.OCL
import com.prirorel.ocl.model.OCLQrBuilder
import com.prirorel.ocl.model.OCLQrResponse
import com.prirorel.ocl.model.OCLResult
import com.prirorel.ocl.model.Result
import com.prirorel.ocl.model.Success
import com.prirorel.ocl.model.Vertical
import com.prirorel.ocl.utils.CustomDeserializer
import com.prirorel.ocl.utils.OCLUtils.getOCLIdFromString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.time.Instant

class OCLViewModel(state: SavedStateHandle) : ViewModel() {
    /**
     * Starts as Loading, and every later state is written here, while state exposes the same flow
     * read-only.
     */
    private val _mutableStateFlow = MutableStateFlow<OCLResult>(Loading)
    val state: StateFlow<OCLResult> get() = _mutableStateFlow
    private val couchBaseManager = OCLLib.couchBaseManager
    /**
     * campaign and vertical are assigned only when their lookups succeed, so reading them before
     * CampaignFound throws.
     */
    private lateinit var campaign: Campaign
    private lateinit var vertical: Vertical
    /**
     * Built with a default Precision, then given the campaign's time and location precision once
     * validation passes.
     */
    private var anonymizerContext = AnonymizerContext(Precision())
    private lateinit var oclQrBuilder: OCLQrBuilder

    init {
        // Without the "input_json" key nothing is parsed, and the state ends as an Error asking
        // the user to open the app from another app.
        if (state.contains("input_json")) {
            val oclQrBuilderString =
                state.get<String>("input_json")!!
            try {

                // Registering CustomDeserializer makes Gson build OCLQrBuilder with it instead of
                // by reflection.
                val gson = GsonBuilder()
                    .registerTypeAdapter(OCLQrBuilder::class.java,CustomDeserializer())
                    .create()
                // fromJson gives null for an empty or "null" input.
                oclQrBuilder = requireNotNull(gson.fromJson(oclQrBuilderString,OCLQrBuilder::class.java)) {
                    "Required: input_json"
                }
            } catch (e: IllegalArgumentException) {
                // On either failure oclQrBuilder stays uninitialized, so the isInitialized check
                // below skips validation and this Error remains the final state.
                _mutableStateFlow.value = Error(e.localizedMessage!!)
            } catch (e: JsonSyntaxException) {
                _mutableStateFlow.value = Error(e.localizedMessage!!)
            }
        } else {
            _mutableStateFlow.value = Error("Error: This app is designed to be used in conjunction with other applications." +
                    " To use this app, please open it from another app and provide the required information.")
        }
        // Only validate when the input JSON could be parsed
        if (::oclQrBuilder.isInitialized) {
            validateCampaignVerticalAndUDF()
        }
    }

    /**
     * Runs campaign, vertical and UDF checks in that order, and the first failure publishes Error
     * and returns. For example, an unknown campaignGuid yields "Campaign Not Found with guid …"
     * and the vertical is never looked up.
     */
    private fun validateCampaignVerticalAndUDF() =
        viewModelScope.launch {
            val campaignFromDB = couchBaseManager.getCampaignByGuid(oclQrBuilder.campaignGuid)
            if (campaignFromDB == null) {
                _mutableStateFlow.value = Error(
                    "Campaign Not Found with guid " + oclQrBuilder.campaignGuid
                )
                return@launch
            } else {
                campaign = campaignFromDB
            }
            // The vertical is found through the campaign's verticalCode, so this lookup depends on
            // campaign being assigned just above.
            val verticalFromDB = couchBaseManager.getVerticalByVerticalCode(campaign.verticalCode)
            if (verticalFromDB == null) {
                _mutableStateFlow.value = Error(
                    "Vertical Not Found with vertical code " + campaign.verticalCode
                )
                return@launch
            } else {
                vertical = verticalFromDB
            }
            // Returns null when the input's user-defined data satisfies the campaign's
            // non-optional fields, and an error message otherwise.
            val udfValidationErrorMessage = UserDefinedDataValidator.validateUDFNonOptionalFields(
                oclQrBuilder.userDefinedData, campaign.userDefinedData
            )
            if (udfValidationErrorMessage != null) {
                _mutableStateFlow.value = Error(udfValidationErrorMessage)
                return@launch
            } else _mutableStateFlow.value = CampaignFound(campaign)
            // valueOf gives null for a value with no TimePrecision constant, and anonymizing then
            // throws UnsupportedOperationException.
            anonymizerContext.setTimeAnonymizerPrecision(
                Precision.TimePrecision.valueOf(campaign.timePrecision))
            // The campaign's location precision is passed on as it is, with no conversion like the
            // one for time.
            anonymizerContext.setLocationAnonymizerPrecision(campaign.locationPrecision)
        }

    /**
     * Requires campaign and vertical to be set, that is, state has reached CampaignFound.
     * Otherwise the lateinit access throws. The caller's URL is used as given, with its "s" as
     * the OCL id, and user-defined data is not copied here.
     */
    fun generateQrFromOCLUrl(oclUrl: String) {
        val ocl = OCL.fromCampaignAndVertical(campaign, vertical)
        // oclQrBuilder.time is read as seconds since the epoch.
        val anonymizeTime =
            anonymizerContext.anonymizeTime(Instant.ofEpochSecond(oclQrBuilder.time))
        // The Location gets an empty provider name and only latitude and longitude set before it
        // is anonymized.
        val anonymizeLocation = anonymizerContext.anonymizeLocation(Location("").apply {
            latitude = oclQrBuilder.latitude
            longitude = oclQrBuilder.longitude
        })
        val humanReadableTime = anonymizerContext.getHumanReadableTime(oclQrBuilder.time)
        val scannedOcl = ocl.copy(
            oclUrl = oclUrl,
            oclId = oclUrl.getOCLIdFromString() ?: ocl.oclId,
            location = anonymizeLocation,
            time = anonymizeTime,
            humanReadableTime = humanReadableTime,
        )
        _mutableStateFlow.value = Success(scannedOcl)
    }

    fun generateQr() {
        val ocl = OCL.fromCampaignAndVertical(campaign, vertical)
        // Pairs the input's user-defined values with the campaign's non-optional field definitions
        // for the OCL's userDefinedDetails.
        val copiedUD =
            UserDefinedDataHelper.copyTypeForNonOptionalFieldsList(oclQrBuilder.userDefinedData, campaign.userDefinedData)
        val anonymizeTime =
            anonymizerContext.anonymizeTime(Instant.ofEpochSecond(oclQrBuilder.time))
        val anonymizeLocation = anonymizerContext.anonymizeLocation(Location("").apply {
            latitude = oclQrBuilder.latitude
            longitude = oclQrBuilder.longitude
        })
        val humanReadableTime = anonymizerContext.getHumanReadableTime(oclQrBuilder.time)
        val anonymizedOcl = ocl.copy(
            location = anonymizeLocation,
            time = anonymizeTime,
            humanReadableTime = humanReadableTime,
            userDefinedDetails = copiedUD,
        )
        val oclFormatterImpl = OCLFormatterImpl()
        // The URL is formatted from anonymizedOcl, so it already contains the anonymized time and
        // location and the copied user-defined data.
        val oclFull = anonymizedOcl.copy(oclUrl = oclFormatterImpl.formatOClByVersion(anonymizedOcl))
        _mutableStateFlow.value = Success(oclFull)
    }

    /**
     * Error gives its message and Success gives the SUCCESS text with the URL and id. Loading and
     * CampaignFound both fall through to a response with an empty string.
     */
    fun getOCLQrResult(): OCLQrResponse {
        return when (val it = state.value) {
            is Error -> OCLQrResponse(it.errorMessage)
            is Success -> {
                OCLQrResponse(Result.SUCCESS.text, it.ocl.oclUrl, it.ocl.oclId)
            }
            else -> OCLQrResponse("")
        }
    }
}
