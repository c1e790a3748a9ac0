// Stand-in for the Cloud Code of the app's hosted Parse backend: syncTs stamps on the synced classes
// and the three functions the app calls (changes, loadAuditStandard, exportPDF).
const PDFDocument = require('pdfkit');

const master = { useMasterKey: true };
const shared = ['UserGroup', 'AuditTemplate']; // every caller gets all of these, even without a user

// Every save of a synced class takes the next value of a counter (an int32 that only grows) as syncTs,
// syncDirty false (the client unpins only objects with syncDirty == false) and deleted false unless
// true (on PostgreSQL a deleted != true query finds nothing while the class has no deleted column).
for (const className of [...shared, 'UploadedNoteFile', 'Company', 'Contact', 'Audit', 'Plan', 'Action', 'RequirementNote', 'Task']) {
  Parse.Cloud.beforeSave(className, async (request) => {
    const counter = (await new Parse.Query('SyncCounter').first(master)) || new Parse.Object('SyncCounter');
    counter.increment('value');
    await counter.save(null, master);
    request.object.set({ syncTs: counter.get('value'), syncDirty: false, deleted: request.object.get('deleted') || false });
  });
}

// {classes: [{className, syncTs}]} -> one list per class of the objects saved after syncTs.
Parse.Cloud.define('changes', (request) => Promise.all(request.params.classes.map(async (c) => {
  const query = new Parse.Query(c.className).greaterThan('syncTs', c.syncTs).ascending('syncTs').limit(1000000);
  if (!shared.includes(c.className)) {
    if (!request.user) return [];
    query.equalTo('createdBy', request.user);
  }
  return query.find(master);
})));

async function templateContent(templateId, locale) {
  const row = await new Parse.Query('AuditTemplateContent').equalTo('templateId', templateId).equalTo('locale', locale).first(master);
  return row.get('content');
}

// {templateId, locale, version} -> the template's chapters and requirements in that locale.
Parse.Cloud.define('loadAuditStandard', (request) => templateContent(request.params.templateId, request.params.locale));

// {audit: objectId} -> {url} of a PDF with the audit's evaluations and explanations.
Parse.Cloud.define('exportPDF', async (request) => {
  const audit = await new Parse.Query('Audit').include('auditTemplate').get(request.params.audit, master);
  const content = await templateContent(audit.get('auditTemplate').get('templateId'), audit.get('selectedLocale') || 'en');
  const notes = {};
  const noteQuery = new Parse.Query('RequirementNote').equalTo('audit', audit).notEqualTo('deleted', true).limit(1000000);
  for (const note of await noteQuery.find(master)) notes[note.get('requirementId')] = note;

  const doc = new PDFDocument();
  const chunks = [];
  doc.on('data', (chunk) => chunks.push(chunk));
  const ended = new Promise((resolve) => doc.on('end', resolve));
  doc.fontSize(18).text(audit.get('name') || '').fontSize(12).text(content.name).moveDown();
  const write = (nodes) => nodes.forEach((node) => {
    if (node.type === 'c') {
      doc.font('Helvetica-Bold').text(`${node.label} ${node.title}`).font('Helvetica');
      write(node.children || []);
    } else if (node.type === 'r') {
      const note = notes[node.requirementId];
      doc.text(`${node.label} ${node.requirement}`)
        .text(`${note?.get('evaluated') || '-'}  ${note?.get('explanation') || ''}`).moveDown(0.5);
    }
  });
  write(content.children);
  doc.end();
  await ended;

  const file = await new Parse.File('audit.pdf', { base64: Buffer.concat(chunks).toString('base64') }).save(master);
  return { url: file.url() };
});
