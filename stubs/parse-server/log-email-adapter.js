// Stand-in for the hosted backend's mail service: writes every mail Parse Server would send
// (password reset) as one JSON line to a file and the log.
const fs = require('fs');

module.exports = function LogEmailAdapter(options) {
  return {
    sendMail(mail) {
      fs.appendFileSync(options.file, JSON.stringify({ time: new Date().toISOString(), ...mail }) + '\n');
      console.log(`[email] to=${mail.to} subject=${JSON.stringify(mail.subject)}`);
      return Promise.resolve();
    },
  };
};
