#!/usr/bin/env bash
# Test data for network-client.flow / network-client-notebook.flow: a server's clients folder with the
# network client folder <folder>/clients/apps and, beside the installer (sys.mediaDir),
# <folder>/clients/installers/linux/setup_configuration.xml of version 1 (name, port) or 2 (url, default).
# Usage: bash stubs/flows/make-network-client.sh <folder> [1|2]
set -e
d="${1:?usage: make-network-client.sh <folder> [1|2]}" v="${2:-2}"
mkdir -p "$d/clients/apps" "$d/clients/installers/linux"
if [ "$v" = 1 ]; then con='name="localhost" port="14673"'; else con='url="https://localhost:14673/"'; fi
printf '<setup version="%s">\n  <server-connection %s/>\n  <net-client relpath="../../apps"/>\n</setup>\n' "$v" "$con" \
  > "$d/clients/installers/linux/setup_configuration.xml"
# files.zip beside the installer: what install4j's Install files action puts into the installation directory
mkdir -p "$d/files/bin" && echo '-Xmx1g' > "$d/files/bin/DrTaxOffice.vmoptions"
(cd "$d/files" && rm -f ../clients/installers/linux/files.zip && zip -qr ../clients/installers/linux/files.zip .) && rm -r "$d/files"
