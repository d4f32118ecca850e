/*
 * Pairs a campaign slug with its content as one immutable value.
 */
package jp.telrolix.vplayer.free.Model

class Campaign2 (val slug: String, val content: CampaignContent)
