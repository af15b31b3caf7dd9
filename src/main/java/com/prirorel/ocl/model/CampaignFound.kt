/*
 * An OCLResult case that carries the found Campaign.
 */
package com.prirorel.ocl.model

data class CampaignFound(val campaign: Campaign) : OCLResult
