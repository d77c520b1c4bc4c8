/*
 * Reports every stored detection to RemoteService: each key of the installed-spyware map with kind
 * 0, then each virus rule's malware id with kind 1. Spyware is always reported before viruses, and
 * nothing is reported when both collections are empty.
 */
package net.jalnero.junos.pulse.android.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalnero.junos.pulse.android.scan2.RuleRecord;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;

final class AppScanRunnable implements Runnable {
    private final RemoteService service;

    AppScanRunnable(RemoteService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Map<String, ?> spyware = ThreatDatabase.getInstalledSpywareDetections(service.getApplicationContext(), -1);

        List<RuleRecord> rules = ThreatDatabase.getVirusList(service.getApplicationContext());
        if (rules.isEmpty() == false || spyware.isEmpty() == false) {
            if (spyware.isEmpty() == false) {
                Set<String> spyname = spyware.keySet();
                for (String name : spyname) {
                    // Kind 0 marks spyware entries; the virus rules below are sent with kind 1,
                    // e.g. two spyware names and one rule give three reportDetection calls.
                    service.reportDetection(name, 0);
                }
            }
            for (RuleRecord rule : rules) {
                service.reportDetection(rule.getMalwareId(), 1);
            }
        }
    }
}
