#!/bin/sh
# Stand-in for the module-reader host program that AbstractMetaInfoReader runs to read the
# metadata of a module library (a real native library is not read; no module code runs).
#
# Usage: module-reader.sh <cmd> <module library file>
#   cmd: -pmodule (rule module), -cmodule (converter module) or -services (services library).
#   Prints the metadata XML document of <cmd> on standard output.
#
# Format: the library file carries its metadata as text. Either the whole file is one XML
# document (printed for any cmd), or the file holds sections, each starting with a line
#   @module-reader <cmd>
# and running up to the next such line or the end of the file; only the section of <cmd> is
# printed (anything before the first marker line, e.g. binary content, is ignored). With markers
# but none for <cmd>, nothing is printed and the exit status is 1.
#
# Documents the readers parse (elements as in service/module/reader):
#   -pmodule:  <module><attr><id/><name/></attr><version/> <contentPoliciesGroup><policy>
#              <ordinal/><name/><fingerprint/>(hex)</policy></contentPoliciesGroup>
#              <kronPoliciesGroup><policy><ordinal/><name/><interval><min/><max/><default/>
#              </interval></policy></kronPoliciesGroup> <customParametersGroup/> <watchListGroup/>
#              </module>
#   -cmodule:  <converters><converter><id/><name/><fingerprint/><version/><template type="ipfix">
#              <field><type/><length/><name/><enterpriseNumber/></field></template></converter>
#              </converters>
#   -services: <services><service><internalName/><name/><description/><customParametersGroup/>
#              <watchListGroup/></service></services>
#   customParametersGroup: stringCustomParam (id, description, defaultValue, ordinal),
#              int32CustomParam / durationCustomParam (also minValue, maxValue);
#   watchListGroup: <watchList><id/><name/><ordinal/><template>...</template></watchList>.
[ $# -eq 2 ] && [ -f "$2" ] || { echo "usage: $0 -pmodule|-cmodule|-services <module file>" >&2; exit 2; }
if ! grep -qa '^@module-reader ' "$2"; then
    exec cat "$2"
fi
awk -v cmd="$1" '
    /^@module-reader / { on = ($2 == cmd); found = found || on; next }
    on { print }
    END { exit !found }' "$2"
