/*
 * Wraps a single Campaign in an item property.
 */
package com.prirorel.ocl.model

data class CampaignDao(val item: Campaign)
