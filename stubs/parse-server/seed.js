// Loads the made-up sample reference data of sample-data.json (user groups, one standard, plan icons,
// glossary, help items, documents, chapter image) into the stand-in for the app's hosted Parse
// backend, once: it does nothing when an AuditTemplate exists. A {name, base64} value becomes a file.
const Parse = require('parse/node');

Parse.initialize('YOUR_PARSE_APP_ID', undefined, 'local-master-key');
Parse.serverURL = 'http://127.0.0.1:1337/parse';

(async () => {
  if (await new Parse.Query('AuditTemplate').first({ useMasterKey: true })) return;
  for (const [className, rows] of Object.entries(require('./sample-data.json'))) {
    for (const row of rows) {
      const object = new Parse.Object(className, { deleted: false }); // the app queries deleted != true
      for (const [key, value] of Object.entries(row)) {
        object.set(key, value.base64 ? new Parse.File(value.name, { base64: value.base64 }) : value);
      }
      await object.save(null, { useMasterKey: true });
    }
  }
  console.log('sample data loaded');
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
