// Routes of the device-trigger (real-time trigger) campaigns for the engagement backend stand-in
// (see ../server.js), not the real backend: the sync (every campaign, since the event names that
// the device sends come from its own cache, with the sync interval in seconds and the DND window)
// and one campaign's content for an event. Data: the "device_trigger" key of campaigns.json.
'use strict';

// Puts the event's attributes into {{event.name}} placeholders of the content's strings.
function withEvent(value, event) {
  if (typeof value === 'string') {
    const attributes = (event && event.attributes) || {};
    return value.replace(/\{\{event\.([\w.-]+)\}\}/g,
      (whole, key) => (key === 'name' && !(key in attributes) ? String(event && event.name) : String(attributes[key] ?? '')));
  }
  if (Array.isArray(value)) {
    return value.map((item) => withEvent(item, event));
  }
  if (value && typeof value === 'object') {
    return Object.fromEntries(Object.entries(value).map(([k, v]) => [k, withEvent(v, event)]));
  }
  return value;
}

module.exports = [
  {
    method: 'POST',
    path: /^\/v1\/sdk-trigger\/sync\/?$/,
    // Every campaign, whatever names come: the device cannot name events it has not yet seen.
    handler(req, match, data) {
      const rtt = data.device_trigger;
      const names = (req.json && req.json.event_names) || [];
      if (!Array.isArray(names)) {
        return { status: 400, body: { description: 'event_names must be a list' } };
      }
      return {
        status: 200,
        body: { sync_interval: rtt.sync_interval, dnd_time: rtt.dnd_time, campaigns: rtt.campaigns },
      };
    },
  },
  {
    method: 'POST',
    path: /^\/v1\/sdk-trigger\/uis\/?$/,
    handler(req, match, data) {
      const id = req.json && req.json.campaign_id;
      if (!id) {
        return { status: 400, body: { description: 'Missing campaign_id' } };
      }
      const campaign = data.device_trigger.campaigns.find((c) => c.campaign_id === id);
      if (!campaign) {
        return { status: 404, body: { description: `No device-trigger campaign with id ${id}` } };
      }
      const event = req.json.event;
      if (event && event.name !== campaign.trigger.event_name) {
        return { status: 409, body: { description: `Campaign ${id} is not for event ${event.name}` } };
      }
      return { status: 200, body: { campaign_id: id, payload: withEvent(campaign.payload, event) } };
    },
  },
];
