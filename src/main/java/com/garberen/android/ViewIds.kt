package com.garberen.android

import com.garberen.ascentsouthlakeunion.R

/** The ids that the screens and holders look up: each is the R.id of the same name in the layouts. */
object ViewIds {
    const val appNameInput = R.id.appNameInput
    const val buildingTileMessagableBody = R.id.buildingTileMessagableBody
    const val buildingTileMessagableTitle = R.id.buildingTileMessagableTitle
    const val clearButton = R.id.clearButton
    const val communityPostMessagableBody = R.id.communityPostMessagableBody
    const val communityPostMessagableTitle = R.id.communityPostMessagableTitle
    const val contactSupportTv = R.id.contactSupportTv
    const val dealMessagableDescription = R.id.dealMessagableDescription
    const val dealMessagableTitle = R.id.dealMessagableTitle
    const val documentMessagableName = R.id.documentMessagableName
    const val endpointInput = R.id.endpointInput
    const val eventMessagableDescription = R.id.eventMessagableDescription
    const val eventMessagableStartsAt = R.id.eventMessagableStartsAt
    const val eventMessagableTitle = R.id.eventMessagableTitle
    const val messagableMaintenanceRequestCategoryText = R.id.messagableMaintenanceRequestCategoryText
    const val messagableMaintenanceRequestImage = R.id.messagableMaintenanceRequestImage
    const val messagableMaintenanceRequestInfoText = R.id.messagableMaintenanceRequestInfoText
    const val messagableMaintenanceRequestResidentRequiredText = R.id.messagableMaintenanceRequestResidentRequiredText
    const val messagableMaintenanceRequestSummaryText = R.id.messagableMaintenanceRequestSummaryText
    const val messageFromMeSentAtText = R.id.messageFromMeSentAtText
    const val messageFromMeText = R.id.messageFromMeText
    const val messageFromThemSentAtText = R.id.messageFromThemSentAtText
    const val messageFromThemText = R.id.messageFromThemText
    const val navDrawerAppBarLayout = R.id.navDrawerAppBarLayout
    const val settingsAvatarImage = R.id.settingsAvatarImage
    const val settingsBuildInfoBuildNumberText = R.id.settingsBuildInfoBuildNumberText
    const val settingsBuildInfoVersionText = R.id.settingsBuildInfoVersionText
    const val settingsChangePhoto = R.id.settingsChangePhoto
    const val settingsContainer = R.id.settingsContainer
    const val settingsEmailText = R.id.settingsEmailText
    const val settingsFeedback = R.id.settingsFeedback
    const val settingsNameText = R.id.settingsNameText
    const val settingsNotification = R.id.settingsNotification
    const val settingsPhoneText = R.id.settingsPhoneText
    const val settingsPrivacyPolicy = R.id.settingsPrivacyPolicy
    const val settingsSignOut = R.id.settingsSignOut
    const val settingsTermsOfService = R.id.settingsTermsOfService
    const val settingsUserInfoLayout = R.id.settingsUserInfoLayout
    const val staging01Button = R.id.staging01Button
    const val surveyMessagableExpiresOn = R.id.surveyMessagableExpiresOn
    const val surveyMessagableName = R.id.surveyMessagableName
    const val test01Button = R.id.test01Button
    const val test02Button = R.id.test02Button
    const val test03Button = R.id.test03Button
    const val test04Button = R.id.test04Button
    const val test05Button = R.id.test05Button
}
