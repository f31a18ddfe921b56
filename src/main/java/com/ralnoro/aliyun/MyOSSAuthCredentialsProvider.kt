package com.ralnoro.aliyun

import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider

/**
 * STS credentials for the OSS client: the Aliyun SDK fetches a federation token (AccessKeyId,
 * AccessKeySecret, SecurityToken, Expiration) from the app's STS server at authServerUrl.
 */
class MyOSSAuthCredentialsProvider(authServerUrl: String) : OSSAuthCredentialsProvider(authServerUrl)
