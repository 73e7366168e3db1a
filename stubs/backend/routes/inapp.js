// Routes of the in-app campaigns for the engagement backend stand-in (see ../server.js): the
// live campaign list, a live campaign's payload, a test campaign's payload. Data: the "inapp" key
// of campaigns.json.
'use strict';

// Every in-app call names the device and the SDK; the backend refuses one that does not.
function missingParams(req) {
  for (const name of ['unique_id', 'sdk_ver', 'os']) {
    if (!req.query.get(name)) {
      return { status: 400, body: { description: `Missing query parameter ${name}` } };
    }
  }
  if (!req.headers['moe-appkey']) {
    return { status: 401, body: { description: 'Missing MOE-APPKEY header' } };
  }
  return null;
}

// Puts the trigger event's attributes into {{event.name}} placeholders of the content.
function withEvent(payload, event) {
  if (!event || typeof payload.content !== 'string') {
    return payload;
  }
  const attributes = event.attributes || {};
  const content = payload.content.replace(/\{\{event\.([\w.-]+)\}\}/g,
    (whole, key) => (key === 'name' && !(key in attributes) ? event.name : String(attributes[key] ?? '')));
  return Object.assign({}, payload, { content });
}

module.exports = [
  {
    method: 'POST',
    path: /^\/v3\/campaigns\/inapp\/live\/?$/,
    handler(req, match, data) {
      const refused = missingParams(req);
      if (refused) return refused;
      const inapp = data.inapp;
      return {
        status: 200,
        body: {
          sync_interval: inapp.sync_interval,
          min_delay_btw_inapps: inapp.min_delay_btw_inapps,
          campaigns: inapp.campaigns.map((c) => c.meta),
        },
      };
    },
  },
  {
    method: 'POST',
    path: /^\/v3\/campaigns\/inapp\/live\/([^/]+)\/?$/,
    handler(req, match, data) {
      const refused = missingParams(req);
      if (refused) return refused;
      const id = decodeURIComponent(match[1]);
      const campaign = data.inapp.campaigns.find((c) => c.meta.campaign_id === id);
      if (!campaign) {
        return { status: 404, body: { description: `No live campaign with id ${id}` } };
      }
      const contexts = campaign.meta.contexts || [];
      const asked = (req.json && req.json.contexts) || [];
      if (contexts.length > 0 && !contexts.some((c) => asked.includes(c))) {
        return { status: 409, body: { description: `Campaign ${id} is not for contexts ${asked}` } };
      }
      return { status: 200, body: withEvent(campaign.payload, req.json && req.json.event) };
    },
  },
  {
    method: 'GET',
    path: /^\/v3\/campaigns\/inapp\/test\/([^/]+)\/?$/,
    handler(req, match, data) {
      const refused = missingParams(req);
      if (refused) return refused;
      const id = decodeURIComponent(match[1]);
      const campaign = data.inapp.test_campaigns.find((c) => c.campaign_id === id);
      if (!campaign) {
        return { status: 404, body: { description: `No test campaign with draft id ${id}` } };
      }
      if (campaign.error) {
        return { status: 417, body: { description: campaign.error } };
      }
      return { status: 200, body: campaign.payload };
    },
  },
];
