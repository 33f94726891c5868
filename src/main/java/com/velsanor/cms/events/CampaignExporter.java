/*
 * Makes the campaign exporter available under this events package without changing it.
 */
package com.velsanor.cms.events;

public class CampaignExporter extends com.velsanor.campaign.events.CampaignExporter { }
