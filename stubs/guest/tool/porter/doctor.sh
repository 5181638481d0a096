#!/bin/sh
# Stand-in for the real porter's `doctor` command, which checks what a port needs. Run by the guest's
# python3.13 stand-in as `-m porter doctor [--json] [-k KEYS]`. It checks on this machine: the
# interpreter, the free space where the work goes, the prod.keys file, and adb; with --json it prints
# the rows as a JSON array of {name, ok, required, detail, fix}, else one line per row.
PATH="$PATH:/usr/bin:/bin:/system/bin"; export PATH
json=0; keys=""
while [ $# -gt 0 ]; do
    case "$1" in
        --json) json=1 ;;
        -k) keys=$2; shift ;;
    esac
    shift
done
j() { printf '%s' "$1" | sed 's/\\/\\\\/g; s/"/\\"/g'; }
sep=""
# row NAME OK(true|false) REQUIRED(true|false) DETAIL FIX
row() {
    if [ $json = 1 ]; then
        printf '%s{"name": "%s", "ok": %s, "required": %s, "detail": "%s", "fix": "%s"}' \
            "$sep" "$1" "$2" "$3" "$(j "$4")" "$(j "$5")"; sep=", "
    else
        if [ "$2" = true ]; then m=ok; else m=FAIL; fi
        echo "$1: $m - $4"
    fi
}
[ $json = 1 ] && printf '['

# The interpreter and its modules (the stand-in interpreter carries what it needs).
py="${PYTHONHOME:-/usr}/bin/python3.13"
if [ -x "$py" ]; then row "Python modules" true true "lz4, capstone" ""
else row "Python modules" false true "no interpreter at $py" "Prepare the environment again"; fi

# Free space where the work goes: the nearest existing folder of $NX2A_WORK (else HOME).
dir=${NX2A_WORK:-$HOME}
while [ ! -d "$dir" ] && [ "$dir" != / ]; do dir=$(dirname "$dir"); done
kb=$(df -Pk "$dir" 2>/dev/null | awk 'NR == 2 { print $4 }')
if [ -z "$kb" ]; then row "Disk space" false true "cannot read the free space of $dir" "Check the storage"
else
    gb=$((kb / 1048576))
    if [ $gb -ge 1 ]; then row "Disk space" true true "$gb GB free" ""
    else row "Disk space" false true "$((kb / 1024)) MB free, 1 GB needed" "Free some space"; fi
fi

# prod.keys: every non-blank line reads `name = hexvalue`.
fix="Choose the prod.keys dumped from your console"
if [ -z "$keys" ]; then row "prod.keys" false true "no prod.keys given" "$fix"
elif [ ! -f "$keys" ]; then row "prod.keys" false true "not found: $keys" "$fix"
elif [ ! -r "$keys" ]; then row "prod.keys" false true "cannot read $keys" "$fix"
else
    n=$(grep -Eic '^[a-z0-9_]+[[:space:]]*=[[:space:]]*[0-9a-f]+[[:space:]]*$' "$keys")
    bad=$(grep -Eivn '^[a-z0-9_]+[[:space:]]*=[[:space:]]*[0-9a-f]+[[:space:]]*$|^[[:space:]]*$' "$keys" | head -n 1 | cut -d: -f1)
    if [ -n "$bad" ]; then row "prod.keys" false true "line $bad is not \`name = hexvalue\`" "$fix"
    elif [ "$n" -eq 0 ]; then row "prod.keys" false true "the file holds no keys" "$fix"
    else row "prod.keys" true true "$n keys" ""; fi
fi

# adb: only for installing ports from a computer.
if command -v adb >/dev/null 2>&1; then row "adb" true false "$(command -v adb)" ""
else row "adb" false false "not installed" "Install the ports with the phone's package installer"; fi

[ $json = 1 ] && echo ']'
exit 0
