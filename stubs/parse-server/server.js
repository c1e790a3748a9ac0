// Stand-in for the app's hosted Parse backend: a local Parse Server on PostgreSQL, files on disk,
// Cloud Code in cloud/main.js, e-mails written to DATA/emails.jsonl instead of being sent.
// package.json pins router 2.2.0: 2.3.0 breaks /batch and Cloud Code queries of parse-server 9.10.0.
const path = require('path');
const fs = require('fs');

const DATA = process.env.PARSE_DATA_DIR || '/tmp/dravarix-parse-data';
fs.mkdirSync(DATA, { recursive: true });
process.chdir(DATA); // before parse-server loads: FSFilesAdapter keeps files in ./files, the logger starts in ./logs
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const LogEmailAdapter = require('./log-email-adapter');
const serverURL = 'http://127.0.0.1:1337/parse';

ParseServer.startApp({
  appId: 'YOUR_PARSE_APP_ID', // BuildConfig.config_parse_app_id
  masterKey: 'local-master-key',
  // no client key: requests pass with the app id alone
  databaseURI: process.env.PARSE_DATABASE_URI,
  serverURL,
  publicServerURL: serverURL,
  appName: 'Dravarix',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter(),
  emailAdapter: LogEmailAdapter({ file: path.join(DATA, 'emails.jsonl') }),
  // an unknown e-mail in a password-reset request is answered with error 101, as the app expects
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  allowClientClassCreation: true,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  logsFolder: path.join(DATA, 'logs'),
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
}).catch((e) => {
  console.error('parse-server failed to start:', e);
  process.exit(1);
});
