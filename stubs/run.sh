#!/usr/bin/env bash
# Stand-in run: lays out run/ with the built plugin jars and starts the proxy/gateway stand-in (builds nothing).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p run/plugins/LeavePulseAgent run/files
cp target/LeavePulseAgent.jar run/plugins/
if [[ "${1:-}" == --luckperms ]]; then cp stubs/luckperms/target/LuckPerms.jar run/plugins/; else rm -f run/plugins/LuckPerms.jar; fi
[[ -f run/plugins/LeavePulseAgent/config.yml ]] || printf 'api_url: "http://127.0.0.1:8780/api"\ntoken: "dev-token"\nserver_id: 1\ningest: {interval_seconds: 5}\n' > run/plugins/LeavePulseAgent/config.yml
cd run && exec java -jar ../stubs/standin/target/standin.jar --api-port 8780 --token dev-token
