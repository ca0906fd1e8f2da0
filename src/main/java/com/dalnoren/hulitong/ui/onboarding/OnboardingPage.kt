package com.dalnoren.hulitong.ui.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** 引导页单页数据：插图 + 标题 + 副标题资源。 */
data class OnboardingPage(
    @DrawableRes val imageRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int,
)
